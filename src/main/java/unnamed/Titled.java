/*
 * Interface for objects that supply a title string.
 */
package unnamed;

public interface Titled {
    public abstract String getTitle();
}
