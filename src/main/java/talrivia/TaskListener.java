package talrivia;

/**
 * A callback that a {@link Task} tells of each change of its state. Callbacks run on the thread
 * that changes the state.
 */
public interface TaskListener {

	/** Called once the Task is RUNNING. */
	void onTaskStarted();

	/** Called when a pause has been requested and the Task is PAUSING. */
	void onTaskPausing();

	/** Called once the Task is PAUSED. */
	void onTaskPaused();

	/** Called when a resume has been requested and the Task is RESUMING. */
	void onTaskResuming();

	/** Called once the Task is RUNNING again after a pause. */
	void onTaskResumed();

	/** Called when a stop has been requested and the Task is STOPPING. */
	void onTaskStopping();

	/** Called once the Task is STOPPED. */
	void onTaskStopped();

}
