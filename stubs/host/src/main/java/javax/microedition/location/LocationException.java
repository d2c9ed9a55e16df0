// Stand-in for JSR-179 (javax.microedition.location): thrown when no position source can be had.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) { super(message); }
}
