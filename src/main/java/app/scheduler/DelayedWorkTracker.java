package app.scheduler;

import androidx.work.Clock;
import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import androidx.work.impl.Scheduler;

import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of delayed {@link Stream} work and hands it on once its time has come.
 */
public class DelayedWorkTracker
{
	/** The log tag for this work. */
	static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

	/** The scheduler that receives the work once its delay has passed. */
	final Scheduler processor;

	/** The clock used to compute the delay. */
	private final Clock curTime;

	/**
	 * Stores the scheduled runnables by work id.
	 */
	private final Map runnables;

	private final RunnableScheduler scheduler;

	public DelayedWorkTracker(Scheduler processor, RunnableScheduler scheduler, Clock clock)
	{
		this.processor = processor;
		this.scheduler = scheduler;
		curTime = clock;
		runnables = new HashMap();
	}

	/**
	 * Called to schedule a task at a future point in time.
	 *
	 * @param stream The task to add
	 * @param triggerAt The time in milliseconds at which the task should run
	 */
	public void schedule(final WorkSpec stream, long triggerAt)
	{
		// Remove any work that's is already being scheduled.
		Runnable delayedRunnable = (Runnable) runnables.remove(stream.id);

		// We have a reference to the delayedRunnable, we should cancel the schedule before
		// we attempt to schedule the stream again.
		if (delayedRunnable != null)
			scheduler.cancel(delayedRunnable);

		// Generate the planned runnable for this stream.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Logger
						.get()
						.debug(DelayedWorkTracker.TAG, "Scheduling work " + stream.id);

				// The runnable does not remove its own map entry, so the entry stays until the
				// same id is scheduled again or cancelled.
				processor.schedule(stream);
			}
		};

		// Store the runnable so that it can be cancelled later.
		runnables.put(stream.id, runnable);

		final long now = curTime.currentTimeMillis();
		// Delay is relative to the clock's current time; for example, triggerAt 5000 with now 3000
		// gives a 2000 ms delay.
		long delay = triggerAt - now;

		scheduler.scheduleWithDelay(delay, runnable);
	}

	/**
	 * Cancels pending delayed work.
	 *
	 * @param workSpecId The workSpecId to remove.
	 */
	public void cancel(String workSpecId)
	{
		// An id with no pending runnable is ignored.
		Runnable removed = (Runnable) runnables.remove(workSpecId);
		if (removed != null)
		{
			scheduler.cancel(removed);
		}
	}
}
