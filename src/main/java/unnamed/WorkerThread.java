/*
 * Runs posted Runnables one at a time, in queue order, on its own thread, waiting on its monitor
 * while the queue is empty. post enqueues a task and wakes the thread.
 */
package unnamed;

public final class WorkerThread extends Thread
{
    private boolean stopped;
    private final Queue queue;

    public WorkerThread()
    {
        queue = new Queue(50);
    }

    public void run()
    {
        Runnable task = null;
        while (!stopped) {
            synchronized (this) {
                if (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                task = (Runnable)queue.dequeue();
            }
            // Checked again after waking, so a dequeued task is not run once stopped is set.
            if (stopped)
                return;
            // Tasks run outside the lock, so post is not blocked while a task is running.
            if (task != null)
                task.run();
        }

    }

    public synchronized void post(Runnable task)
    {
        queue.enqueue(task);
        notify();
    }
}
