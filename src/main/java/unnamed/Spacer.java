package unnamed;

import net.rim.device.api.ui.Field;

/**
 * An empty, non-focusable field of the given height that separates the fields of a BlackBerry
 * dialog.
 */
public final class Spacer extends Field {
    public final int height;

    public Spacer(int height) {
        this.height = height;
    }
}
