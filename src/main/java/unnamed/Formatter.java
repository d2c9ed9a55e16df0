/*
 * Turns an x, y and zoom triple into a string.
 */
package unnamed;

public interface Formatter {
  String format(int x, int y, int zoom);
}
