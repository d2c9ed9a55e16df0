/*
 * Paints a small white-backed label in the top-right corner showing the byte count read from a
 * Renderer, reformatting the text only when the count changes. setMonitor links the indicator and
 * the renderer both ways. markDirty and resetTimestamp ask the MapView2 listener to repaint, and
 * the pending flag makes repeated markDirty calls notify only once. scheduleClear records the time
 * and queues a ClearPendingTask on this instance's Timer three seconds later. The static accessors
 * expose lastUpdate, the listener and a pending reset.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MemoryIndicator {
    /**
     * Must be set through setMonitor before paint, which reads it without a null check.
     */
    private Renderer memoryMonitor;
    private int lastBytes;
    private String memoryText = "0kB";
    private boolean pending;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private MapView2 listener;
    private final Timer timer = new Timer();
    private long lastUpdate;

    public MemoryIndicator() {
    }

    public final void setMonitor(Renderer monitor) {
        this.memoryMonitor = monitor;
        monitor.setMemoryIndicator(this);
    }

    public final void setListener(MapView2 listener) {
        this.listener = listener;
    }

    public final boolean isPending() {
        return pending;
    }

    public final void paint(Graphics g, int width, int height) {
        // Counts under 1024 show as "N B", counts under 1048576 as whole kilobytes (5000 gives "4
        // kB"), and larger counts as megabytes truncated to two decimals (1600000 gives 1.5258789,
        // shown as "1.52 MB").
        if (lastBytes != memoryMonitor.getUsedBytes()) {
            final int bytes = memoryMonitor.getUsedBytes();
            String newText = null;
            if (bytes < 1024) {
                newText = new StringBuffer().append(Integer.toString(bytes)).append(" B").toString();
            } else if (bytes < 1048576) {
                newText = new StringBuffer().append(Integer.toString(bytes / 1024)).append(" kB").toString();
            } else {
                String floatString = Float.toString(bytes / 1048576f);
                final int dot = floatString.indexOf(".");
                // When Float.toString gives only one decimal, as "2.0" for exactly 2 MB, the
                // string is kept whole.
                if (dot >= 0 && floatString.length() >= dot + 1 + 2) {
                    floatString = floatString.substring(0, dot + 1 + 2);
                }
                newText = new StringBuffer().append(floatString).append(" MB").toString();
            }
            memoryText = newText;
            lastBytes = memoryMonitor.getUsedBytes();
        }

        // Clipping to the full area keeps an earlier clip from hiding the label.
        g.setClip(0, 0, width, height);

        final int textWidth = FONT.stringWidth(memoryText);
        g.setColor(0xffffff);
        // The white box is 2 pixels wider than the right-aligned text.
        g.fillRect(width - textWidth - 2, 0, textWidth + 2, FONT.getHeight());

        g.setFont(FONT);
        g.setColor(0x000000);
        g.drawString(memoryText, width, 0, Graphics.TOP | Graphics.RIGHT);
    }

    public final void markDirty() {
        // Only the first call after pending is cleared notifies the listener.
        if (!pending) {
            pending = true;
            if (listener != null) listener.notifyRepaint();
        }
    }

    public final void resetTimestamp() {
        lastUpdate = 0;
        if (listener != null) listener.notifyRepaint();
    }

    public final void scheduleClear() {
        if (listener == null) return;
        lastUpdate = System.currentTimeMillis();
        // Nothing is queued without a listener, and the task fires after 3000 ms.
        timer.schedule(new ClearPendingTask(this), 3000L);
    }

    public static long getLastUpdate(MemoryIndicator that)
    {
        return that.lastUpdate;
    }
    /**
     * Resets pending for outside callers; the return value is false in every case.
     */
    public static boolean clearPending(MemoryIndicator that)
    {
        that.pending = false;
        return false;
    }
    public static MapView2 getListener(MemoryIndicator that)
    {
        return that.listener;
    }
}
