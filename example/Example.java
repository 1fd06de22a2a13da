import talrivia.MultithreadedTask;
import talrivia.Task;
import talrivia.TaskAdapter;

/**
 * A short example of the library, run after the build with
 * {@code java -cp target/classes example/Example.java}.
 */
public class Example {

	/** Sums the squares of 1 to n, one number at a time, so that it can be paused and stopped. */
	static class SumOfSquares extends Task {
		private final int n;
		long sum;

		SumOfSquares(int n){
			this.n = n;
		}

		@Override
		protected void run(){
			for(int i = 1; i <= n && !shouldStop(); i++){
				tryPause();
				sum += (long) i * i;
				setProgress((float) i / n);
				try{
					Thread.sleep(1); // stands for real work on each number
				} catch(InterruptedException e){
					return;
				}
			}
		}
	}

	/** Counts the primes below a limit, each SubTask taking one range of it. */
	static class PrimeCount extends MultithreadedTask {
		final long[] counts;

		PrimeCount(int limit, int parts){
			counts = new long[parts];
			for(int p = 0; p < parts; p++){
				final int part = p, from = limit * p / parts, to = limit * (p + 1) / parts;
				addTask(new SubTask(){
					@Override
					protected void run(){
						for(int i = from; i < to && !shouldStop(); i++){
							tryPause();
							if(isPrime(i)) counts[part]++;
							setProgress((float) (i - from + 1) / (to - from));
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

	static boolean isPrime(int n){
		if(n < 2) return false;
		for(int d = 2; (long) d * d <= n; d++)
			if(n % d == 0) return false;
		return true;
	}

	public static void main(String[] args) throws InterruptedException{
		final SumOfSquares task = new SumOfSquares(2000);
		task.addTaskListener(new TaskAdapter(){
			@Override
			public void onTaskStarted(){
				System.out.println("event: started");
			}

			@Override
			public void onTaskPaused(){
				System.out.println("event: paused");
			}

			@Override
			public void onTaskResumed(){
				System.out.println("event: resumed");
			}

			@Override
			public void onTaskStopped(){
				System.out.println("event: stopped");
			}
		});

		Thread thread = task.startOnNewThreadAndWait();
		while(task.getProgress() < 0.1f)
			Thread.sleep(10);
		task.pause(true);
		System.out.println("paused at progress " + task.getProgress() + ", sum so far " + task.sum
				+ ", elapsed " + task.getElapsedTime() + " ms, about " + task.getEstimatedTimeRemaining() + " ms left");
		task.resume();
		thread.join();
		System.out.println("sum of squares of 1 to 2000: " + task.sum + ", state " + task.getState()
				+ ", elapsed " + task.getElapsedTime() + " ms");

		PrimeCount primes = new PrimeCount(200000, 3);
		primes.start();
		long total = 0;
		for(long count : primes.counts)
			total += count;
		System.out.println("primes below 200000: " + total + " (by range: " + java.util.Arrays.toString(primes.counts)
				+ "), combined progress " + primes.getProgress() + ", state " + primes.getState());
	}

}
