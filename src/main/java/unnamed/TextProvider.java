/*
 * Supplies a piece of text through one method.
 */
package unnamed;

public interface TextProvider
{
    String getText();
}
