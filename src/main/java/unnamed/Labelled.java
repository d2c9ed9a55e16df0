package unnamed;

/**
 * Implemented by objects that supply their own display text.
 */
public interface Labelled {
    
    /**
     * Returns a display label for this object.
     */
    public String getLabel();

}
