package talrivia;

/**
 * A {@link TaskListener} whose callbacks do nothing, so that a subclass overrides only the ones it needs.
 */
public class TaskAdapter implements TaskListener {

	@Override
	public void onTaskStarted(){
	}

	@Override
	public void onTaskPausing(){
	}

	@Override
	public void onTaskPaused(){
	}

	@Override
	public void onTaskResuming(){
	}

	@Override
	public void onTaskResumed(){
	}

	@Override
	public void onTaskStopping(){
	}

	@Override
	public void onTaskStopped(){
	}

}
