/*
 * Feeds tasks from an ObjectQueue to a Worker. enqueue drops tasks after cancel, tasks equal to
 * the one taken last, or tasks already queued, and wakes the worker only after start; take pops
 * the next task and records it as current until clear.
 */
package unnamed;

public final class WorkerQueue {
  private final ObjectQueue queue;
  private Object current;
  private Worker worker;
  private boolean cancelled;
  private boolean started;

  public WorkerQueue(ObjectQueue queue) {
    this.queue = queue;
    this.worker = new Worker(this, new HttpHeaders(), null, null, null, null);
  }

  public final boolean hasPending() { return !this.queue.isEmpty(); }

  public final Object take() { this.current = this.queue.pop(); return current; }

  public final void enqueue(Task task) {
    if(this.cancelled || task.equals(this.current) || queue.find(task) != null) return;

    this.queue.push(task);

    if(!started) return;
    // notify runs under the worker's monitor, as Object.notify requires.
    synchronized(worker) { worker.notify(); }
  }
  public final void cancel() {
    this.cancelled = true;
    synchronized(worker) { worker.cancel(); }
  }
  public synchronized final void enqueueRead(Endpoint endpoint, int timeout) {
    this.enqueue(new QueuedJob(endpoint));
  }

  public final void setHeaders(HttpHeaders headers) {
    this.worker.headers = headers;
  }
  public final void setStore(DataStore store) {
    this.worker.store = store;
  }
  /**
   * Replacing the worker drops the headers, store and listeners set on the old one, so call this
   * before the other setters and before start.
   */
  public final void setWorker(Worker worker) {
    this.worker = worker;
  }
  public final void clear() { this.current = null; }
  public final void start() {
    this.started = true;
    synchronized(worker) { worker.start(); }
  }
  public final void setProgressListener(DownloadCounter progressListener) {
    this.worker.progressListener = progressListener;
  }

  public final DataStore getStore() { return this.worker.store; }

  public final DataSource getCacheConfig() { return this.worker.cacheConfig; }

  public final void setErrorListener(TileLoader tracker) {
    this.worker.errorListener = tracker;
  }
}
