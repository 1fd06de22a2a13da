/*
 * Checks the life cycle of a Task: where it runs, the states it passes through, the order of
 * listener events, and its elapsed and remaining time. Loop is a worker that spins on shouldStop
 * and tryPause until stopped, Recorder keeps each event as a word, and awaitState polls a Task's
 * state every millisecond. Tests that start a worker thread join it before asserting on the final
 * state, and several repeat a start, pause or stop 300 times so that rare orderings between the
 * two threads show up.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import talrivia.Task.State;

public class TaskTest {

	/** Runs until it is stopped, pausing when asked. */
	static class Loop extends Task {
		@Override
		protected void run(){
			while(!shouldStop()){
				tryPause();
			}
		}
	}

	/** Records the events it is told. */
	static class Recorder extends TaskAdapter {
		/**
		 * A CopyOnWriteArrayList because events are added on the thread that changes the state
		 * while the test thread reads them.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void onTaskStarted(){
			events.add("started");
		}

		@Override
		public void onTaskPausing(){
			events.add("pausing");
		}

		@Override
		public void onTaskPaused(){
			events.add("paused");
		}

		@Override
		public void onTaskResuming(){
			events.add("resuming");
		}

		@Override
		public void onTaskResumed(){
			events.add("resumed");
		}

		@Override
		public void onTaskStopping(){
			events.add("stopping");
		}

		@Override
		public void onTaskStopped(){
			events.add("stopped");
		}

		void await(String event) throws InterruptedException{
			while(!events.contains(event))
				Thread.sleep(1);
		}
	}

	static void awaitState(Task task, State state) throws InterruptedException{
		while(task.getState() != state)
			Thread.sleep(1);
	}

	@Test
	public void startRunsOnTheCallingThread(){
		final Thread[] ranOn = new Thread[1];
		Task task = new Task(){
			@Override
			protected void run(){
				ranOn[0] = Thread.currentThread();
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		task.start();
		assertSame(Thread.currentThread(), ranOn[0]);
		// A run with no controls should tell only these two events, in this order.
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
		assertEquals(State.STOPPED, task.getState());
	}

	@Test(timeout = 20000)
	public void startOnNewThread() throws InterruptedException{
		Task task = new Loop();
		Thread thread = task.startOnNewThreadAndWait();
		assertNotSame(Thread.currentThread(), thread);
		// startOnNewThreadAndWait is expected to return only once the Task is RUNNING, so the
		// state is checked here with no polling.
		assertEquals(State.RUNNING, task.getState());
		task.stop();
		thread.join();

		Recorder recorder = new Recorder();
		Task finite = new Task(){
			@Override
			protected void run(){
			}
		};
		finite.addTaskListener(recorder);
		// startOnNewThread does not wait, so the thread is joined before the events are read.
		finite.startOnNewThread().join();
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
	}

	@Test(timeout = 20000)
	public void listenersAreToldEachChangeInOrder() throws InterruptedException{
		final Task task = new Loop();
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		// The same Recorder is added twice, yet the expected list has each event once, so a
		// duplicate add must not double the calls.
		task.addTaskListener(recorder);
		final Recorder once = new Recorder(){
			@Override
			public void onTaskPausing(){
				super.onTaskPausing();
				// Removing itself from inside a callback should stop later events reaching it
				// without cutting off the other listeners.
				task.removeTaskListener(this);
			}
		};
		task.addTaskListener(once);

		Thread thread = task.startOnNewThreadAndWait();
		// pause(true) returns once the state is PAUSED, and the worker tells PAUSED after that.
		task.pause(true);
		recorder.await("paused");
		task.resume();
		recorder.await("resumed");
		task.stop();
		thread.join();

		assertEquals(Arrays.asList("started", "pausing", "paused", "resuming", "resumed", "stopping", "stopped"),
				recorder.events);
		assertEquals(Arrays.asList("started", "pausing"), once.events);
		assertFalse(task.getTaskListeners().contains(once));
	}

	@Test(timeout = 20000)
	public void pauseAndResume() throws InterruptedException{
		Task task = new Loop();
		Thread thread = task.startOnNewThreadAndWait();
		// pauseAndWait follows a pause that is already requested and must still end in PAUSED.
		task.pause(false);
		task.pauseAndWait();
		assertEquals(State.PAUSED, task.getState());
		task.resume();
		task.stop();
		thread.join();
		assertEquals(State.STOPPED, task.getState());

		// Stopped while paused, it ends once it is resumed.
		task = new Loop();
		thread = task.startOnNewThreadAndWait();
		task.pause(true);
		task.stop();
		task.resume();
		thread.join();
		assertEquals(State.STOPPED, task.getState());
	}

	@Test(timeout = 20000)
	public void resumeBeforeTheWorkerWaits() throws InterruptedException{
		final CountDownLatch sawPause = new CountDownLatch(1), resumed = new CountDownLatch(1);
		Task task = new Task(){
			@Override
			protected void run(){
				while(!shouldStop()){
					// What tryPause does, with the resume let in between the check and the pause.
					if(requestPause){
						sawPause.countDown();
						try{
							// The worker holds here until the test has called resume, so
							// pauseThread runs after the resume, and the Task must not be left
							// stuck paused.
							resumed.await();
						} catch(InterruptedException e){
							return;
						}
						pauseThread();
					}
				}
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThreadAndWait();
		task.pause(false);
		sawPause.await();
		task.resume();
		resumed.countDown();
		recorder.await("resumed");
		task.stop();
		thread.join();
		assertEquals(State.STOPPED, task.getState());
	}

	@Test
	public void controlsBeforeTheStartAreIgnored(){
		Recorder recorder = new Recorder();
		Task task = new Task(){
			@Override
			protected void run(){
				// Checks that the stop asked before the start did not carry over into the run.
				assertFalse(shouldStop());
			}
		};
		task.addTaskListener(recorder);
		task.pause(false);
		task.resume();
		task.stop();
		assertEquals(State.NOT_STARTED, task.getState());
		assertTrue(recorder.events.isEmpty());
		task.start();
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
	}

	@Test(timeout = 60000)
	public void stopEndsRunEarly(){
		for(int i = 0; i < 300; i++){
			Task task = new Loop();
			task.startOnNewThreadAndWait();
			task.stop();
			// stopAndWait right after stop should return with the Task STOPPED, even though the
			// stop is asked a second time.
			task.stopAndWait();
			assertEquals(State.STOPPED, task.getState());
		}
	}

	@Test(timeout = 20000)
	public void elapsedTimeLeavesOutPauses() throws InterruptedException{
		Task task = new Loop();
		long start = System.currentTimeMillis();
		Thread thread = task.startOnNewThreadAndWait();
		task.pause(true);
		long pausedFrom = System.currentTimeMillis();
		Thread.sleep(200);
		long pausedTo = System.currentTimeMillis();
		task.resume();
		awaitState(task, State.RUNNING);
		task.stop();
		thread.join();
		long end = System.currentTimeMillis();

		long elapsed = task.getElapsedTime();
		assertTrue(elapsed + " ms", elapsed <= (end - start) - (pausedTo - pausedFrom));
		Thread.sleep(20);
		// After the end the elapsed time should be fixed, so a reading 20 ms later is the same.
		assertEquals(elapsed, task.getElapsedTime());
	}

	@Test(timeout = 20000)
	public void estimatedTimeRemaining() throws InterruptedException{
		Task task = new Loop();
		Thread thread = task.startOnNewThreadAndWait();
		// With no progress set there is nothing to scale from, and -1 is expected.
		assertEquals(-1, task.getEstimatedTimeRemaining());
		task.setProgress(0.25f);
		assertEquals(0.25f, task.getProgress(), 0f);
		long before = task.getElapsedTime();
		long estimate = task.getEstimatedTimeRemaining();
		long after = task.getElapsedTime();
		// At progress 0.25 the rest should take three times as long as so far, (1 - 0.25) / 0.25 =
		// 3, so 40 ms elapsed gives 120 ms; bracketing with elapsed readings before and after
		// absorbs the clock moving between calls.
		assertTrue(estimate + " ms", 3 * before <= estimate && estimate <= 3 * after);
		task.stop();
		thread.join();
		// Once STOPPED, no time is left.
		assertEquals(0, task.getEstimatedTimeRemaining());
	}

	@Test(timeout = 60000)
	public void pauseAndWaitAlwaysReturnsPaused() throws InterruptedException{
		for(int i = 0; i < 300; i++){
			Task task = new Loop();
			Thread thread = task.startOnNewThreadAndWait();
			task.pause(true);
			assertEquals(State.PAUSED, task.getState());
			task.resume();
			task.stop();
			thread.join();
		}
	}

}
