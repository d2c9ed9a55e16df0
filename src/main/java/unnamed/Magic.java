/*
 * Wraps one int value; DEFAULT holds the constant 0x660000FF.
 */
package unnamed;

public final class Magic {
    public static final Magic DEFAULT = new Magic(1711276287); // 0x660000FF
    public final int value;

    public Magic(int value) {
        this.value = value;
    }
}
