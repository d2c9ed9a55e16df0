/*
 * Wraps one immutable int seed, with a shared default instance.
 */
package unnamed;

public final class Seed
{
    public static final Seed DEFAULT = new Seed(1711276287);

    public final int value;

    public Seed(int value)
    {
        this.value = value;
    }
}
