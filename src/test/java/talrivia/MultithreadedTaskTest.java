/*
 * Checks that a MultithreadedTask runs its SubTasks at once and carries pause, resume and stop
 * down to each of them. Steps builds a parent from a list of step counts, and awaitSubTasks polls
 * the SubTasks with TaskTest.awaitState. Most tests start the parent on its own thread, drive it
 * from the test thread, then join that thread. The polling helpers have no time limit of their
 * own, so a state that never comes is caught by each test's timeout.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import talrivia.Task.State;
import talrivia.TaskTest.Recorder;

public class MultithreadedTaskTest {

	/** Runs one SubTask for each number of steps given; 0 steps runs until stopped. */
	static class Steps extends MultithreadedTask {
		Steps(int... steps){
			for(final int n : steps){
				addTask(new SubTask(){
					@Override
					protected void run(){
						// A count of 0 makes the first clause always true, so that SubTask loops
						// until shouldStop; tryPause on each pass is where a pause takes hold.
						for(int i = 0; (n == 0 || i < n) && !shouldStop(); i++){
							tryPause();
						}
					}
				});
			}
		}

		@Override
		protected void run(){
			executeTasks();
		}
	}

	/**
	 * Each SubTask is waited for in turn, so on return every one had reached the state at the
	 * moment it was checked.
	 */
	static void awaitSubTasks(MultithreadedTask task, State state) throws InterruptedException{
		for(Task subTask : task.getTasks())
			TaskTest.awaitState(subTask, state);
	}

	@Test(timeout = 20000)
	public void subTasksRunConcurrently(){
		// Each SubTask counts down and then waits for all three, so if they ran one after another
		// the first would block for good and the timeout would fail the test.
		final CountDownLatch allStarted = new CountDownLatch(3);
		final float[] progress = { 0.25f, 0.5f, 0.75f };
		final long[] timing = new long[3];
		MultithreadedTask task = new MultithreadedTask(){
			{
				for(final float p : progress){
					addTask(new SubTask(){
						@Override
						protected void run(){
							allStarted.countDown();
							try{
								allStarted.await();
							} catch(InterruptedException e){
								throw new AssertionError(e);
							}
							setProgress(p);
						}
					});
				}
			}

			@Override
			protected void run(){
				executeTasks();
				// The estimate is read between two elapsed readings; with progress 0.5 it should
				// equal the elapsed time, so it must fall between them even as the clock moves.
				timing[0] = getElapsedTime();
				timing[1] = getEstimatedTimeRemaining();
				timing[2] = getElapsedTime();
			}
		};
		task.start();
		assertEquals(State.STOPPED, task.getState());
		for(Task subTask : task.getTasks())
			assertEquals(State.STOPPED, subTask.getState());
		// The expected 0.5 is the mean of the three SubTask values, (0.25 + 0.5 + 0.75) / 3.
		assertEquals(0.5f, task.getProgress(), 1e-6f);
		// The mean progress 0.5 leaves as much time again as has gone by.
		assertTrue(timing[1] + " ms", timing[0] <= timing[1] && timing[1] <= timing[2]);
	}

	@Test(timeout = 20000)
	public void pauseAndResumeAllSubTasks() throws InterruptedException{
		MultithreadedTask task = new Steps(0, 0, 0);
		Thread thread = task.startOnNewThreadAndWait();
		// Waiting for RUNNING first means the pause is asked only of SubTasks that have begun.
		awaitSubTasks(task, State.RUNNING);
		task.pause(true);
		assertEquals(State.PAUSED, task.getState());
		for(Task subTask : task.getTasks())
			assertEquals(State.PAUSED, subTask.getState());
		task.resume();
		TaskTest.awaitState(task, State.RUNNING);
		awaitSubTasks(task, State.RUNNING);
		task.stop();
		thread.join();
	}

	@Test(timeout = 20000)
	public void stopStopsAllSubTasks() throws InterruptedException{
		MultithreadedTask task = new Steps(0, 0);
		Thread thread = task.startOnNewThreadAndWait();
		awaitSubTasks(task, State.RUNNING);
		task.stop();
		thread.join();
		assertEquals(State.STOPPED, task.getState());
		for(Task subTask : task.getTasks())
			assertEquals(State.STOPPED, subTask.getState());
	}

	@Test(timeout = 20000)
	public void resumeAfterASubTaskHasFinished() throws InterruptedException{
		// The first SubTask ends after 5 steps while the second runs until stopped, so the pause
		// and resume meet one SubTask already STOPPED.
		MultithreadedTask task = new Steps(5, 0);
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThreadAndWait();
		TaskTest.awaitState(task.getTasks().get(0), State.STOPPED);
		TaskTest.awaitState(task.getTasks().get(1), State.RUNNING);
		task.pause(true);
		task.resume();
		recorder.await("resumed");
		assertEquals(State.RUNNING, task.getState());
		task.stop();
		thread.join();
	}

	@Test(timeout = 20000)
	public void stopWhilePaused() throws InterruptedException{
		MultithreadedTask task = new Steps(0, 0);
		long start = System.currentTimeMillis();
		Thread thread = task.startOnNewThreadAndWait();
		awaitSubTasks(task, State.RUNNING);
		task.pause(true);
		long pausedFrom = System.currentTimeMillis();
		Thread.sleep(200);
		long pausedTo = System.currentTimeMillis();
		task.stop();
		thread.join();
		long end = System.currentTimeMillis();

		assertEquals(State.STOPPED, task.getState());
		for(Task subTask : task.getTasks())
			assertEquals(State.STOPPED, subTask.getState());
		long elapsed = task.getElapsedTime();
		// Elapsed time should leave out the pause: for example 300 ms of wall time with 200 ms
		// paused allows at most 100 ms.
		assertTrue(elapsed + " ms", elapsed <= (end - start) - (pausedTo - pausedFrom));
	}

	@Test
	public void controlsBeforeTheStartAreIgnored(){
		Recorder recorder = new Recorder();
		MultithreadedTask task = new Steps(1);
		task.addTaskListener(recorder);
		// On a NOT_STARTED parent these calls should change nothing and tell no listener.
		task.stop();
		task.pause(false);
		task.resume();
		assertEquals(State.NOT_STARTED, task.getState());
		assertTrue(recorder.events.isEmpty());
	}

}
