package talrivia;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of the Task class that gives you the option of running multiple task instances
 * in separate threads. In order to implement this, you must extend the SubTask abstract class,
 * which itself extends Task as all Tasks inherently do. Any instances of your class that extend
 * SubTask can then be added to be run on new threads easily by calling {@link addTask} to add them 
 * and then calling {@link executeTasks} to actually execute them and perform them.
 *
 */
public abstract class MultithreadedTask extends Task {

	/** The tasks to be executed */
	private final List<Task> tasks = new ArrayList<Task>();
	
	/**
	 * Goes through the list of tasks and executes all of them on a different thread. This method
	 * will freeze the main thread until all tasks have completed
	 */
	protected final void executeTasks(){
		// All threads are started before any join, so the subtasks run concurrently.
		List<Thread> threads = new ArrayList<Thread>();
		
		for(Task task : tasks)
			threads.add(task.startOnNewThread());
		
		try {
			for(Thread thread : threads)
				thread.join();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early; threads not yet joined keep running.
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Overrides the pause method to allow for subtasks to be paused and resumed.
	 */
	@Override
	public void pause(boolean wait) {
		if(getState() == State.NOT_STARTED || getState() == State.PAUSING || getState() == State.PAUSED
				|| getState() == State.STOPPING || getState() == State.STOPPED) return;
		
		dispatchPausing();
		
		// The lock is local to this call, so notifies from one pause call never wake the waiter of
		// another.
		final Object PAUSE_LOCK = new Object();
		
		for(final Task task : tasks){
			// A STOPPED subtask tells no more events, so it gets no listener that would wait for one.
			if(task.getState() == State.STOPPED) continue;
			// The listener is added before task.pause(), and the wait loop checks states under
			// PAUSE_LOCK. dispatchPaused sets PAUSED before listeners run, so the waiter either
			// sees the new state or gets the notify; no wakeup is lost.
			task.addTaskListener(new TaskAdapter(){
				@Override
				public void onTaskPaused(){
					synchronized(PAUSE_LOCK){
						PAUSE_LOCK.notify();
						
					}
					// Each listener removes itself after its first event, so repeated pause cycles
					// do not pile up listeners. Removing during dispatch is allowed because
					// listeners are kept in a CopyOnWriteArrayList.
					task.removeTaskListener(this);
				}
				
				@Override
				public void onTaskStopped(){
					synchronized(PAUSE_LOCK){
						PAUSE_LOCK.notify();
						
					}
					task.removeTaskListener(this);
				}
			});
			// Subtasks are asked without blocking so they all pause concurrently; the combined
			// wait happens below.
			task.pause(false);
		}
		
		/* This runnable contains the code to be run to wait for all tasks to finish pausing */
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				synchronized(PAUSE_LOCK){
					boolean paused = true;
					
					/* check whether all tasks are paused, and wait if they aren't. We would not
					 * have to double check since everything is already contained within a
					 * synchronized blocked, but that way we don't have to wait for a notify call
					 * if the tasks are already paused */
					while(true){
						// With no tasks, paused stays true and dispatchPaused fires at once.
						for(Task task : tasks){
							// A STOPPED subtask counts as settled, so a finished subtask cannot
							// hold up the pause.
							paused = task.getState() == State.PAUSED || task.getState() == State.STOPPED;
							if(!paused)
								break;
						}
						
						if(paused) break;
						try {
							PAUSE_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				dispatchPaused();
			}
		};
		
		/* if wait is true, wait on the current thread until all threads finish pausing */
		if(wait){
			runnable.run();
		} else {
			// With wait false, the caller returns at once and PAUSED is dispatched later from a
			// new thread.
			new Thread(runnable).start();
		}
	}

	/**
	 * Overrides the resume method to allow for a task to be resumed after its subtasks
	 * have been paused.
	 */
	@Override
	public void resume(){
		// This proceeds only from PAUSED.
		if(getState() == State.NOT_STARTED || getState() == State.PAUSING || getState() == State.RESUMING || 
				getState() == State.RUNNING || getState() == State.STOPPING 
				|| getState() == State.STOPPED) return;
		
		dispatchResuming();
		
		final Object RESUME_LOCK = new Object();
		
		for(final Task task : tasks){
			if(task.getState() == State.STOPPED) continue;
			task.addTaskListener(new TaskAdapter(){
				@Override
				public void onTaskResumed(){
					synchronized(RESUME_LOCK){
						RESUME_LOCK.notify();
						
					}
					task.removeTaskListener(this);
				}
			});
			task.resume();
		}
		// This always waits on a new thread, so resume() returns before the subtasks are running
		// again.
		new Thread(new Runnable(){
			@Override
			public void run(){
				synchronized(RESUME_LOCK){
					boolean resumed = true;
					
					/* check whether all tasks are done resuming than wait if they
					 * aren't */
					while(true){
						for(Task task : tasks){
							// A subtask counts as resumed only once it is RUNNING; RESUMING is not
							// enough. A STOPPED subtask counts as settled, as in pause().
							resumed = task.getState() == State.RUNNING || task.getState() == State.STOPPED;
							if(!resumed)
								break;
						}
						
						if(resumed) break;
						try {
							RESUME_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				dispatchResumed();
			}
		}).start();
	}

	@Override
	public void stop(){
		if(getState() == State.NOT_STARTED || getState() == State.STOPPING || getState() == State.STOPPED) return;
		// A paused subtask sits waiting in pauseThread and never checks shouldStop. It is resumed
		// first so it can reach its stop check. This Task resumes at once, so that its time spent
		// paused is counted; each subtask is resumed just before its stop below.
		if(getState() == State.PAUSED){
			dispatchResuming();
			dispatchResumed();
		}
		
		dispatchStopping();
		
		final Object STOP_LOCK = new Object();
		
		for(final Task task : tasks){
			task.addTaskListener(new TaskAdapter(){
				@Override
				public void onTaskStopped(){
					synchronized(STOP_LOCK){
						STOP_LOCK.notify();
						
					}
					task.removeTaskListener(this);
				}
			});
			task.resume();
			task.stop();
		}
		
		new Thread(new Runnable(){
			@Override
			public void run(){
				synchronized(STOP_LOCK){
					boolean stopped = true;
					
					/* check whether all tasks are stopped, and wait if they aren't*/
					while(true){
						for(Task task : tasks){
							stopped = task.getState() == State.STOPPED;
							if(!stopped)
								break;
						}
						
						if(stopped) break;
						try {
							STOP_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * @return the list of tasks to be run
	 */
	protected final List<Task> getTasks(){
		return tasks;
	}
	
	/**
	 * Adds the specified SubTask to the list of tasks to be executed
	 * @param subTask the SubTask to add
	 */
	protected void addTask(SubTask subTask){
		// Only SubTask instances can be added here, although the list itself holds any Task.
		tasks.add(subTask);
	}
	
	/**
	 * @return the time this task has left, based on the progress of all tasks
	 */
	@Override
	public long getEstimatedTimeRemaining(){
		// The combined progress is stored in the field because Task.getEstimatedTimeRemaining
		// reads the field directly, not getProgress().
		setProgress(getProgress());
		
		return super.getEstimatedTimeRemaining();
	}
	
	@Override
	public float getProgress(){
		return getCombinedProgress();
	}
	
	/**
	 * @return the combined progress of all of the subtasks
	 */
	protected float getCombinedProgress(){
		float totalProgress = 0;
		int taskCount = tasks.size();
	    	
	    	for(int i = 0; i < taskCount; i++){
	    		totalProgress += tasks.get(i).getProgress();
	    	}
	    	
	    	// This is the mean of subtask progress. For example, 0.5 and 1.0 give 0.75. With no
	    	// tasks this is 0f / 0, which is NaN.
	    	return totalProgress / taskCount;
	}
	
	/**
	 * As a non-static inner class, each SubTask instance needs an enclosing MultithreadedTask
	 * instance.
	 */
	protected abstract class SubTask extends Task {
		/* This class's only use is as a convenience, to differentiate between
		 * task and subtask. This is because of the way Tasks work. They must
		 * be extended and run() must be overloaded so if the same was not to be
		 * done with subclasses of this class, then no classes extending Task would
		 * be able to be used as subtasks. */
	}
	
}
