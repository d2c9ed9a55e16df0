package unnamed;

/**
 * The render queue's thread. It runs queued tasks one at a time; network jobs get the headers,
 * tile store and byte counter first. Before the first task it runs the map licence check.
 */
public final class Worker extends Thread {
    private final WorkerQueue queue;
    public HttpHeaders headers;
    public DataStore store;
    public DownloadCounter progressListener;
    public DataSource cacheConfig;
    public TileLoader errorListener;
    private boolean cancelled;
    private boolean licenceChecked;

    public Worker(WorkerQueue queue, HttpHeaders headers, DataStore store, DownloadCounter progressListener,
            DataSource cacheConfig, TileLoader listener) {
        this.queue = queue;
        this.headers = headers;
        this.store = store;
        this.progressListener = progressListener;
        this.cacheConfig = cacheConfig;
        this.errorListener = listener;
    }

    /** Called while holding this worker's lock. */
    public final void cancel() {
        cancelled = true;
        notify();
    }

    public final void run() {
        while (!cancelled) {
            synchronized (this) {
                while (!queue.hasPending() && !cancelled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (cancelled) {
                return;
            }
            if (!licenceChecked && errorListener != null) {
                licenceChecked = true;
                runTask(new QueuedJob(errorListener));
            }
            runTask(queue.take());
            queue.clear();
        }
    }

    private void runTask(Object task) {
        if (task == null) {
            return;
        }
        try {
            if (task instanceof StreamHandlerBase) {
                ((StreamHandlerBase) task).init(headers, store, progressListener);
            }
            ((Task) task).execute();
        } catch (Throwable t) {
            Logger.error("Task: " + t);
        }
    }
}
