package unnamed;

/** Receives a downloaded resource as one byte array. */
public interface ByteArrayParser {
    void parse(byte[] data);
}
