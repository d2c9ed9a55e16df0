package unnamed;

/**
 * An address the render queue reads; connect() is called when reading it fails.
 */
public interface Endpoint {
  String getAddress();
  int getPort();
  void connect();
}
