/* Stand-in of the host platform: the supply-chain thread pool; runs each task on a thread that awaitAll() waits for. */
package kd.bos.ext.scmc.threadpool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SCMCThread {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "scmc-task");
		thread.setDaemon(true);
		return thread;
	});
	private static final List<Future<?>> SUBMITTED = new CopyOnWriteArrayList<>();

	/** One pool for every task type. */
	public static SCMCThread get(SCMCTaskType type) {
		return new SCMCThread();
	}

	public void execute(Runnable task) {
		SUBMITTED.add(POOL.submit(task));
	}

	/** Stand-in only: waits until every submitted task (also those submitted meanwhile) has ended; rethrows the first failure. */
	public static void awaitAll() {
		while (!SUBMITTED.isEmpty()) {
			Future<?> future = SUBMITTED.get(0);
			try {
				future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			} catch (ExecutionException e) {
				throw new IllegalStateException("task failed", e.getCause());
			} finally {
				SUBMITTED.remove(future);
			}
		}
	}
}
