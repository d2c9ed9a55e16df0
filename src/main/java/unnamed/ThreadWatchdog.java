package unnamed;

import java.util.TimerTask;

public final class ThreadWatchdog extends TimerTask {
    private final Object target;
    private final WorkerThread thread;
    private final long startTime;

    public ThreadWatchdog(Object tar, WorkerThread t, long start) {
      this.target = tar;
      this.thread = t;
      this.startTime = start;
   }
    
    /** Interrupts the thread if it is still working on the same target. */
    public final void run() {
      if(this.thread.currentTask == this.target) {
         ErrorLog.logMessage(new StringBuffer().append("TO: ineterrupt after ").append(System.currentTimeMillis() - this.startTime).toString());
         this.thread.interrupt();
      }

   }
}
