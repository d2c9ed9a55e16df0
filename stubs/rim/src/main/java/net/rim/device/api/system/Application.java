/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

import java.util.Vector;
import java.util.function.BooleanSupplier;

/** One event thread runs the invokeLater queue; a modal dialog on that thread keeps running it. */
public class Application {
    private final Vector queue = new Vector();
    private Thread eventThread;

    public void invokeLater(Runnable runnable) {
        synchronized (queue) {
            queue.addElement(runnable);
            if (eventThread == null) {
                eventThread = new Thread(() -> dispatchWhile(() -> true), "event thread");
                eventThread.setDaemon(true);
                eventThread.start();
            }
            queue.notifyAll();
        }
    }

    /** Stand-in internal: runs queued work on the event thread (or waits elsewhere) while the condition holds. */
    public void dispatchWhile(BooleanSupplier condition) {
        boolean onEventThread = Thread.currentThread() == eventThread;
        while (true) {
            Runnable next = null;
            synchronized (queue) {
                if (!condition.getAsBoolean()) {
                    return;
                }
                if (onEventThread && !queue.isEmpty()) {
                    next = (Runnable) queue.elementAt(0);
                    queue.removeElementAt(0);
                } else {
                    try {
                        queue.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (next != null) {
                try {
                    next.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /** Stand-in internal: wakes a waiting dispatch loop. */
    public void wake() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }
}
