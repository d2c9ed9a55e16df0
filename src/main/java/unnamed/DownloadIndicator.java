package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Small overlay in the top-right corner that shows the byte count reported by
 * a {@link DownloadCounter}, formatted as B, kB or MB.
 */
public final class DownloadIndicator {

    /** Source whose size we're displaying — see {@link #setSource}. */
    private DownloadCounter counter;

    /** Source's byte count as of the last {@link #paint} call (the cached label is only refreshed when this differs). */
    private int lastBytes;

    /** Cached, formatted size label like "143 kB" or "1.23 MB". */
    private String label = "0kB";

    private boolean visible;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private MapView listener;

    /** Runs the delayed task armed in {@link #scheduleHide()}. */
    private final Timer hideTimer = new Timer();
    private long lastShownTime;

    public final void setSource(DownloadCounter source) {
      this.counter = source;
      this.counter.setIndicator(this);
   }

    public final void setListener(MapView mapView) {
      this.listener = mapView;
   }

    public final boolean isVisible() {
      return this.visible;
   }
    
    public final void paint(Graphics graphics, int width, int height) {
      if(this.lastBytes != this.counter.getSizeBytes()) {
         String text = null;
         int bytes = this.counter.getSizeBytes();
         if(bytes < 1024) {
            text = Integer.toString(bytes) + " B";
         } else if(bytes < 1048576) {
            text = Integer.toString(bytes / 1024) + " kB";
         } else {
            String megabytes = Float.toString((float)bytes / 1048576.0F);
            int dot;
            // keep at most two decimals
            if((dot = megabytes.indexOf(".")) >= 0 && megabytes.length() >= dot + 1 + 2) {
               megabytes = megabytes.substring(0, dot + 1 + 2);
            }

            text = megabytes + " MB";
         }

         this.label = text;
         this.lastBytes = this.counter.getSizeBytes();
      }

      graphics.setClip(0, 0, width, height);
      int labelWidth = font.stringWidth(this.label);
      graphics.setColor(-1);
      graphics.fillRect(width - labelWidth - 2, 0, labelWidth + 2, font.getHeight());
      graphics.setFont(font);
      graphics.setColor(-16777216);
      graphics.drawString(this.label, width, 0, Graphics.TOP | Graphics.RIGHT);
   }

    /** Marks the indicator visible and asks the listener to repaint. */
    public final void show() {
      if(!this.visible) {
         this.visible = true;
         if(this.listener != null) {
            this.listener.notifyRepaint();
         }
      }

   }

    public final void hide() {
      this.lastShownTime = 0L;
      if(this.listener != null) {
         this.listener.notifyRepaint();
      }

   }

    /** Records the current time and runs an {@link IdleTimerTask} after 3 seconds; does nothing without a listener. */
    public final void scheduleHide() {
      if(this.listener != null) {
         this.lastShownTime = System.currentTimeMillis();
         this.hideTimer.schedule(new IdleTimerTask(this), 3000L);
      }
   }

    public static long getLastShownTime(DownloadIndicator indicator) {
      return indicator.lastShownTime;
   }

    public static boolean clearVisible(DownloadIndicator indicator) {
      indicator.visible = false;
      return false;
   }

    public static MapView getListener(DownloadIndicator indicator) {
      return indicator.listener;
   }
}
