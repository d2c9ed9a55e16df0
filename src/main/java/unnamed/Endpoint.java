package unnamed;

/**
 * A remote address and port; connect() opens the link to it.
 */
public interface Endpoint {
  String getAddress();
  int getPort();
  void connect();
}
