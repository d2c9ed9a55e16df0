package unnamed;

// Moves pending jobs from the scheduler into the worker queue.
public final class JobDispatcher implements Task
{
	private final UpdateScheduler scheduler;
	private final WorkerQueue queue;

	public JobDispatcher(UpdateScheduler scheduler, WorkerQueue queue)
	{
		this.scheduler = scheduler;
		this.queue = queue;
	}

	public final void execute()
	{
		Endpoint jobTask;
		while ((jobTask = this.scheduler.nextJob()) != null)
		{
			this.queue.enqueue(new QueuedJob(jobTask));
		}
	}
}
