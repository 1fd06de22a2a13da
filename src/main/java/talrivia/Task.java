package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A base thread class utilizing event-driven listeners to monitor thread progress and state changes.
 */

public abstract class Task {

	private final UUID id = UUID.randomUUID();
	
	/**
	 * Dispatch iterates over a snapshot, so a listener may remove itself from inside its callback.
	 */
	private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();

	/**
	 * Current state of the Task.
	 */
	private volatile State state = State.NOT_STARTED;

	/**
	 * Percentage of the Task completed.
	 */
	private float progress = 0;

	/**
	 * Start time when the Task was run.
	 */
	private long startTime;

	/**
	 * Last time when the Task was paused.
	 */
	private long lastPauseTime;

	/** The total time partaining to pausing and resuming the Task */
	private long totalPauseTime;

	/**
	 * End time of the Task.
	 */
	private long endTime;

	/**
	 * Object for synchronizing control to the Task. The Task thread waits on this lock while paused, and {@link #resume()} notifies it so that the Task
	 * continues.
	 */
	private final Object LIFECYCLE_LOCK = new Object();

	/** Similar to LIFECYCLE_LOCK, but specifically used for task listener events */
	protected final Object LISTENER_LOCK = new Object();

	/**
	 * A flag the Task thread checks frequently. If true, the Task pauses.
	 */
	protected volatile boolean requestPause = false;

	/**
	 * A flag the Task thread checks frequently. If true, the Task stops and completes.
	 */
	protected volatile boolean requestStop = false;

	/**
	 * A synchronization lock notified when the Task has paused.
	 */
	private final Object PAUSED_LOCK = new Object();

	/**
	 * A lock notified when the Task has resumed.
	 */
	private final Object RESUMED_LOCK = new Object();

	/**
	 * States run NOT_STARTED, RUNNING, then PAUSING, PAUSED, RESUMING back to RUNNING, and end
	 * with STOPPING then STOPPED.
	 */
	public enum State { NOT_STARTED, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED }

	/**
	 * Pauses the Task's thread until the Task is resumed. Called by {@link #tryPause()} when a pause has been requested.
	 * <p/>
	 * A <b>synchronized</b> block is necessary in order to properly wait and resume via {@link LIFECYCLE_LOCK#wait()} and
	 * {@link LIFECYCLE_LOCK#notify()}. For more information, see the javadoc on {@link LIFECYCLE_LOCK}.
	 */
	protected void pauseThread(){
		// Dispatching PAUSED and waiting both happen under LIFECYCLE_LOCK. resume() needs the same
		// lock to notify, so its notify cannot land between the state change and the wait.
		synchronized(LIFECYCLE_LOCK){
			try {
				// A resume that came after tryPause read the flag has set RESUMING, and its notify
				// may be gone already; then this does not wait.
				boolean resumed = state == State.RESUMING;
				dispatchPaused();

				if(!resumed)
					LIFECYCLE_LOCK.wait();

				// If interrupted, this is skipped and the state stays PAUSED.
				dispatchResumed();

			} catch(InterruptedException e){
				// Restore interrupted status
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Checks whether the Task should be paused. If true, pauseThread is called */
	protected void tryPause(){
		if(requestPause)
			pauseThread();
	}

	/** @return {@code true} if the Task should be stopped, {@code false} otherwise */
	protected boolean shouldStop(){
		return requestStop;
	}

	/**
	 * The abstract Task method, overloaded by developers who extend this class.
	 * <p/>
	 * <b>Important:</b> For the pause and resume features to work correctly, the Task class must call {@link #tryPause()} at points in the code where it should
	 * pause when a pause is requested. The same goes for {@link #shouldStop()} to enable the possibility of stopping. You should always see how often your Task
	 * instance is running these checks, and try to place them either in or outside of compute heavy statements to improve performance.
	 */
	protected abstract void run();

	/**
	 * This runs the Task on the calling thread. STOPPED is dispatched when run() returns, whether
	 * or not a stop was requested; if run() throws, it is not dispatched.
	 */
	public void start(){
		dispatchStarted();

		run();

		dispatchStopped();
	}

	/**
	 * This method is the same as {@link #start()} except that it starts a new thread and runs the Task on it.
	 * <p>
	 * If you would like to wait until the Task actually starts, use {@link #startOnNewThreadAndWait()}
	 * 
	 * @return the thread the Task has been started on
	 */
	public Thread startOnNewThread(){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				start();
			}
		});
		thread.start();
		return thread;
	}
	
	/**
	 * Use this method to run a Task on a new thread and guarantee that execution won't continue until it has fully started.
	 * If you don't care whether or not the Task is started, use {@link #startOnNewThread()}
	 * 
	 * @return the thread the Task has been started on
	 */
	public Thread startOnNewThreadAndWait(){
		final Object LOCK = new Object();
		addTaskListener(new TaskAdapter(){
			@Override
			public void onTaskStarted(){
				synchronized(LOCK){
					LOCK.notify();
				}
				removeTaskListener(this);
			}
		});
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				start();
			}
		});
		thread.start();
		synchronized(LOCK){
			try{
				// dispatchStarted sets RUNNING before it notifies under LOCK. Checking the state
				// under LOCK therefore either sees RUNNING or waits for that notify. The listener
				// removes itself when it is told.
				if(getState() == State.NOT_STARTED){
					LOCK.wait();
				}
			} catch(InterruptedException e){
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		return thread;
	}

	/**
	 * Requests the Task to pause. Pausing may not be instant, because the Task worker may be doing a time consuming operation. Until actually paused, the state
	 * is set to State.PAUSING. When paused, the state changes to State.PAUSED.
	 * <p>
	 * This method returns immediately, but you may wait until the Task has paused by passing {@code true}.
	 * 
	 * @param wait If {@code true}, this method will wait until the Task is actually paused to return, otherwise it will return immediately
	 */
	public synchronized void pause(boolean wait){
		if(state == State.NOT_STARTED || state == State.PAUSED || state == State.STOPPING || state == State.STOPPED) return;

		// Only dispatch pausing message if was not already pausing.
		// This is relevant for times when thread takes long time
		// to actually pause, and requests to pause multiple times
		if(state != State.PAUSING){
			// PAUSING is set before the flag, so a worker that pauses at once is not overwritten.
			dispatchPausing();
			requestPause = true;

			// This waits only when the pause is newly requested; a repeated call while PAUSING
			// returns at once even with wait true. The Task's monitor is held while waiting, so
			// resume() on this Task blocks until the pause completes.
			if(wait){
				synchronized(PAUSED_LOCK){
					try{
						System.out.println("Waiting with state: " + state);
						// dispatchPaused sets PAUSED before it notifies under PAUSED_LOCK, so
						// checking here either sees PAUSED or waits for that notify.
						while(state != State.PAUSED){
							PAUSED_LOCK.wait();
						}
					} catch(InterruptedException e){
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	@Deprecated
	public void pauseAndWait(){
		// This does not request a pause; it only waits for the next PAUSED event. The listener
		// removes itself when it is told.
		final Object LOCK = new Object();
		addTaskListener(new TaskAdapter(){
			@Override
			public void onTaskPaused(){
				synchronized(LOCK){
					LOCK.notify();
				}
				removeTaskListener(this);
			}
		});

		synchronized(LOCK){
			try{
				if(getState() != State.PAUSED){
					LOCK.wait();
				}
			} catch(InterruptedException e){
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Signals the Task to resume after having paused.
	 * <p/>
	 * Await until the Task resumes is an unsupported operation. It may be necessary for the developer to build a lock, and notify it from an
	 * {@code onTaskResumed()} callback on their TaskListener instance.
	 */
	public synchronized void resume(){
		// This proceeds only from PAUSING, PAUSED, RESUMING or STOPPING. From PAUSING, clearing requestPause
		// lets a worker that has not yet reached tryPause carry on; from STOPPING, a Task stopped while
		// paused is woken so that it reaches its stop check.
		if(state == State.NOT_STARTED || state == State.RUNNING || state == State.STOPPED) return;

		requestPause = false;

		// Only dispatch if not already resuming
		// This is relevant for times when thread takes long time to actually resume, and requests to resume multiple times
		if(state != State.RESUMING){
			dispatchResuming();
		}

		synchronized(LIFECYCLE_LOCK){
			// This wakes the worker waiting in pauseThread.
			LIFECYCLE_LOCK.notify();
		}
	}

	/**
	 * Signals the Task to stop.
	 * <p/>
	 * <b>Important:</b> A Task must check {@link #shouldStop()} frequently, or in some other way properly handle the stop request in order for the stop to work.
	 */
	public void stop(){
		// This only sets a flag; run() must check shouldStop. A paused Task stays blocked until it
		// is resumed.
		if(state == State.NOT_STARTED || state == State.STOPPING || state == State.STOPPED) return;
		// STOPPING is set before the flag, so a worker that stops at once is not overwritten.
		dispatchStopping();
		requestStop = true;
	}

	/**
	 * This method waits until the Task has stopped. It does not request the stop itself. Consider some of the following:
	 * 
	 * <ul>
	 * <li>The Task must be properly handling stop requests by checking {@link #shouldStop()}</li>
	 * <li>If the Task is paused and never resumed, it will <strong>not</strong> stop
	 * </ul>
	 */
	@Deprecated
	public void stopAndWait(){
		final Object LOCK = new Object();
		addTaskListener(new TaskAdapter(){
			@Override
			public void onTaskStopped(){
				synchronized(LOCK){
					LOCK.notify();
				}
				removeTaskListener(this);
			}
		});

		synchronized(LOCK){
			try{
				if(getState() != State.STOPPED){
					LOCK.wait();
				}
			} catch(InterruptedException e){
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Notifies the Task listeners of the start event
	 */
	private void dispatchStarted(){
		startTime = System.currentTimeMillis();
		state = State.RUNNING;
		sendOnTaskStarted();
	}

	/**
	 * Notifies task listeners of the pausing event
	 */
	protected void dispatchPausing(){
		state = State.PAUSING;
		sendOnTaskPausing();
	}

	/**
	 * Notifies task listeners of the paused event
	 */
	protected void dispatchPaused(){
		// The flag is cleared so that the next tryPause does not pause again.
		requestPause = false;
		lastPauseTime = System.currentTimeMillis();
		state = State.PAUSED;
		synchronized(PAUSED_LOCK){
			// This wakes callers blocked in pause(true).
			PAUSED_LOCK.notifyAll();
		}
		sendOnTaskPaused();
	}

	/**
	 * Notifies task listeners of the resuming event
	 */
	protected void dispatchResuming(){
		state = State.RESUMING;
		sendOnTaskResuming();
	}

	/**
	 * Notifies the task listeners of the resumed event
	 */
	protected void dispatchResumed(){
		// For example, a pause at 1000 and a resume at 1500 add 500 to the paused total.
		totalPauseTime += System.currentTimeMillis() - lastPauseTime;
		state = State.RUNNING;
		synchronized(RESUMED_LOCK){
			RESUMED_LOCK.notifyAll();
		}
		sendOnTaskResumed();
	}

	/**
	 * Notifies the task listeners of the stopping event
	 */
	protected void dispatchStopping(){
		state = State.STOPPING;
		sendOnTaskStopping();
	}

	/**
	 * Notifies the task listeners of the stopped event
	 */
	private void dispatchStopped(){
		endTime = System.currentTimeMillis();
		state = State.STOPPED;
		sendOnTaskStopped();
	}

	/* Listeners */
	/**
	 * Register a callback to be invoked when an event occurs in this Task.
	 * 
	 * @param taskListener the {@link TaskListener} to attach to this Task
	 */
	public void addTaskListener(TaskListener taskListener){
		System.out.println("Adding task listener: " + taskListener);
		// The same listener, by equals, is never registered twice.
		if(!taskListeners.contains(taskListener)){
			taskListeners.add(taskListener);
			System.out.println("Successfully added!");
		}
	}

	/**
	 * Removes the specified TaskListener.
	 * 
	 * @param taskListener the specified TaskListener to remove
	 */
	public boolean removeTaskListener(TaskListener taskListener){
		System.out.println("Removing task listener: " + taskListener);
		return taskListeners.remove(taskListener);
	}

	/* Data */

	/**
	 * Gets the time that this Task has spent running for, while subtracting any time spent paused.
	 * 
	 * @return the elapsed time that this Task has run for, minus the time spent paused
	 */
	public long getElapsedTime(){
		switch(state){
			case NOT_STARTED:
				return 0;
			case PAUSED:
				// if paused, we must ignore time spent paused since the last pause
				return (System.currentTimeMillis() - startTime) - (System.currentTimeMillis() - lastPauseTime) - totalPauseTime;
			case STOPPED:
				// if stopped, the amount of time that went by is constant
				return endTime - startTime - totalPauseTime;
			default:
				// PAUSING, RESUMING and STOPPING count as running time.
				return System.currentTimeMillis() - startTime - totalPauseTime;
		}
	}

	/**
	 * Gets the total percentage of the Task that has been completed.
	 * <p/>
	 * Though this method is public for easy access, it is not meant to be set from any class external to the Task, as the progress should represent the actual
	 * progress of the Task.
	 * 
	 * @return the total progress that the Task has made
	 */
	public float getProgress(){
		return progress;
	}

	/**
	 * Sets the progress of the Task. Progress should be updated from within the subclass' {@link #run()} method.
	 * <p/>
	 * Though this method is public for easy access, it is not meant to be set from any class external to the Task, as the progress should represent the actual
	 * progress of the Task.
	 * 
	 * @param progress the new progress of the Task
	 */
	public void setProgress(float progress){
		this.progress = progress;
	}

	public State getState(){
		return state;
	}
	
	protected long getTotalPauseTime(){
		return totalPauseTime;
	}

	/* Estimated time */

	/**
	 * Returns the approximate time remaining for task to complete, in milliseconds. Returns -1 while the progress is still zero.
	 * <p/>
	 * NOTE: This value is only as accurate as the Task developer-defined progress amount.
	 * 
	 * @return an estimate of the milliseconds remaining until this Task completes
	 */
	public long getEstimatedTimeRemaining(){
		if(state == State.STOPPED){
			return 0;
		} else{
			// Returning -1 here avoids dividing by zero progress.
			if(progress == 0){
				return -1;
			} else{
				// Progress is read as a fraction from 0 to 1. For example, 2000 ms elapsed at 0.25
				// gives 2000 / 0.25 * 0.75 = 6000 ms.
				return (long) (((double) getElapsedTime() / progress) * (1 - progress));
			}
		}
	}

	/**
	 * Event dispatching (private)
	 */
	private void sendOnTaskStarted(){
			// Callbacks run on the dispatching thread while LISTENER_LOCK is held.
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskStarted();
		}
	}
	}

	private void sendOnTaskPausing(){
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskPausing();
		}
	}
	}

	private void sendOnTaskPaused(){
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskPaused();
		}
	}
	}

	private void sendOnTaskResuming(){
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskResuming();
		}
	}
	}

	private void sendOnTaskResumed(){
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskResumed();
		}
	}
	}

	private void sendOnTaskStopping(){
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskStopping();
		}
	}
	}

	private void sendOnTaskStopped(){
			synchronized(LISTENER_LOCK){
		for(TaskListener taskListener : taskListeners){
			taskListener.onTaskStopped();
		}
	}
	}
	
	public UUID getId(){
		return id;
	}
	
	public List<TaskListener> getTaskListeners(){
		// This is the live list; changes here affect dispatch.
		return taskListeners;
	}

}
