/*
 * Timeout task run by a timer; the start time it captures only feeds the elapsed milliseconds in
 * the log line.
 */
package unnamed;

import java.util.TimerTask;

public final class ThreadWatchdog extends TimerTask {
    private final Object target;
    private final Downloader thread;
    private final long startTime;

    public ThreadWatchdog(Object target, Downloader thread, long startTime) {
      this.target = target;
      this.thread = thread;
      this.startTime = startTime;
   }
    
    /** Interrupts the thread if it is still working on the same target. */
    public final void run() {
      // Identity comparison, so a downloader that has moved on to another target, even an equal
      // one, is left running.
      if(this.thread.current == this.target) {
         Logger.error(new StringBuffer().append("TO: ineterrupt after ").append(System.currentTimeMillis() - this.startTime).toString());
         this.thread.interrupt();
      }

   }
}
