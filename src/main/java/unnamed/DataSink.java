/*
 * Destination for batches of byte arrays, with flush and a name.
 */
package unnamed;

public interface DataSink {
  void write(byte[][] data);
  void flush();
  String getName();
}
