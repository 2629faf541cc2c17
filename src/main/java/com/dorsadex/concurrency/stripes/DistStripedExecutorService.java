/*
 * Runs tasks on a local thread pool while keeping tasks that share a stripe strictly one at a time
 * across every member of a Hazelcast cluster. A striped task's id is first recorded in a
 * distributed id map. The task then joins a distributed queue named after its stripe, which this
 * member serves through a SerialExecutor held in a Guava cache. Scheduling happens under one
 * cluster-wide lock: it starts a queue head only while its stripe is absent from the distributed
 * active-stripes map, and it claims both task and stripe for this member in one Hazelcast
 * transaction. When the task ends, both claims are deleted and the stripe's next task is
 * scheduled. init must run before any other call, since it builds the cache, the termination
 * condition and the member id.
 */
package com.dorsadex.concurrency.stripes;

import com.zallero.objective.impl.runnable.StripedRunnableFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.TransactionalMap;
import com.hazelcast.core.TransactionalQueue;
import com.hazelcast.transaction.TransactionContext;
import com.dorsadex.service.exception.MethodNotSupported;
import com.dorsadex.service.properties.DistributeLaunchingProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * <p>
 * <p>A "stripe" executor service that may be of interest where multiple threads perform many tasks that MAY be related to
 * one another with the constraint that related tasks must not be processed in parallel. Unrelated tasks must be
 * processed in parallel as much as possible.
 * <p>
 * <p>Related tasks are never executed in parallel across the Hazelcast cluster, even if the cluster is running on more
 * than one node.
 *
 * @see StripedObject
 */
@Service
public class DistStripedExecutorService extends AbstractExecutorService {
	private static final Logger logger = LoggerFactory.getLogger(DistStripedExecutorService.class);

	/**
	 * Supplies the expiry, in minutes after last access, of the cached per-stripe executors.
	 */
	@Autowired
	private DistributeLaunchingProperties distributeLaunchingProperties;

	// Hazelcast support
	@Autowired
	private HazelcastInstance hzInstance;

	/**
	 * May wrap a striped task before it runs; when it returns null the task itself is run.
	 */
	@Autowired
	private StripedRunnableFactory runnableFactory;

	/**
	 * Keeps the id snapshot in checkTaskIdsAndExecute apart from the id deletion in removeTaskId.
	 */
	@Autowired
	private ILock taskListModificationLock;

	/**
	 * Cluster-wide map keyed by task id: the value is an empty string while the task waits in a
	 * queue, and becomes the UUID of the member that took it. A present key means the task is
	 * scheduled.
	 */
	@Autowired
	private IMap stripedTaskIds;

	/**
	 * Cluster-wide map from stripe to the UUID of the member running a task of that stripe; while
	 * a stripe is here, no member starts another of its tasks.
	 */
	@Autowired
	private IMap activeStripes;

	/**
	 * UUID of the local cluster member, written as owner into both distributed maps.
	 */
	private String memberUUID;

	/**
	 * Thread pool that runs the tasks.
	 */
	private final ExecutorService executor;

	/**
	 * Cluster-wide lock around all state changes. It is taken again while already held (execute,
	 * then SerialExecutor.execute, then scheduleNext), which relies on Hazelcast locks being
	 * reentrant.
	 */
	@Autowired
	@Qualifier("stripedExecutorInternalLock")
	private ILock lock;

	/**
	 * Bound to the cluster-wide lock; signalled after scheduling and executor removal so
	 * awaitTermination can recheck the cache.
	 */
	private Condition terminating;

	/**
	 * Per-stripe executors of this member, keyed by the stripe's string form.
	 */
	private Cache<String, SerialExecutor> executors;

	/**
	 * Holds, per calling thread, the stripe of the latest striped task passed to newTaskFor.
	 */
	private static final ThreadLocal<Object> stripes = new ThreadLocal<Object>();

	private enum State {
		RUNNING,
		SHUTDOWN
	}

	/**
	 * Read and written only while the cluster-wide lock is held.
	 */
	private State state = State.RUNNING;

	/** Create striped executor service with default thread named templates and unlimited pool size */
	public DistStripedExecutorService() {
		this("striped-executor-%d");
	}

	/**
	 * Create striped executor service with a unlimited pool size
	 *
	 * @param threadNameFormat The name formant for threads, e.g "striped-executor-%d"
	 */
	public DistStripedExecutorService(String threadNameFormat) {
		// With core and maximum size both at Integer.MAX_VALUE, the pool starts a new thread for a
		// task whenever fewer threads than that are alive, even if some are idle.
		this(Integer.MAX_VALUE, threadNameFormat);
	}

	/**
	 * Create striped executor service
	 *
	 * @param numThreads       max count of threads
	 * @param threadNameFormat The name formant for threads, e.g "striped-executor-%d"
	 */
	public DistStripedExecutorService(int numThreads, String threadNameFormat) {
		final ThreadFactory threadFactory = new ThreadFactoryBuilder()
			.setNameFormat(threadNameFormat)
			.build();
		// Up to numThreads threads are kept; idle threads, core ones included, time out.
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(numThreads, numThreads, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), threadFactory);
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
	}

	/**
	 * Runs after injection, because the cache expiry, the lock condition and the member id all
	 * depend on injected beans.
	 */
	@PostConstruct
	private void init(){
		// Guava calls the removal listener when an entry expires or is invalidated, on the thread
		// doing the cache maintenance; removeEmptySerialExecutor then decides whether the executor
		// is dropped or put back.
		executors = CacheBuilder.newBuilder()
				.expireAfterAccess(distributeLaunchingProperties.getExecutorCacheTimeoutMinutes(),
						TimeUnit.MINUTES).removalListener((RemovalNotification<String, SerialExecutor> notification) ->
				removeEmptySerialExecutor(notification.getKey(), notification.getValue()))
				.build();

		terminating = lock.newCondition("terminating");

		memberUUID = hzInstance.getCluster().getLocalMember().getUuid();
	}

	/**
	 * Records the stripe of a striped task before wrapping it the usual way.
	 */
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		saveStripedObject(runnable);

		return super.newTaskFor(runnable, value);
	}

	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		saveStripedObject(callable);

		return super.newTaskFor(callable);
	}

	private void saveStripedObject(Object task) {
		if (isStripedObject(task)) {
			final StripedObject stripedObj = (StripedObject) task;
			stripes.set(stripedObj.getStripe());
		}
	}

	private static boolean isStripedObject(Object o) {
		return o instanceof StripedObject;
	}

	@Override
	public Future<?> submit(Runnable task) {
		return submit(task, null);
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		lock.lock();
		try {
			checkPoolIsRunning();
			// Striped runnables take the stripe path and yield null; any other task goes straight
			// to the pool with no ordering.
			if (isStripedObject(task)) {
				execute(task);
				return null;
			}
			return executor.submit(task, result);

		} finally {
			lock.unlock();
		}
	}

	/**
	 * A striped callable is routed to execute, as a striped runnable is, and the caller gets null
	 * instead of a Future.
	 */
	@Override
	public <T> Future<T> submit(Callable<T> task) {
		lock.lock();
		try {
			checkPoolIsRunning();
			if (isStripedObject(task)) {
				// The cast picks execute(Runnable), since StripedObject extends Runnable.
				execute((StripedObject) task);
				return null;
			}
			return executor.submit(task);

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Precondition: the cluster-wide lock is held (checked only when assertions are on). Once
	 * shutdown has run, every new task is rejected.
	 */
	private void checkPoolIsRunning() {
		assert lock.isLockedByCurrentThread();
		if (state != State.RUNNING) {
			throw new RejectedExecutionException("executor not running");
		}
	}

	@Override
	public void execute(Runnable command) {
		if (!isStripedObject(command)) {
			throw new IllegalArgumentException("Support striped execution only.");
		}
		StripedObject stripeObj = (StripedObject) command;
		lock("Execute " + stripeObj.toString());
		try {
			checkPoolIsRunning();

			final Object taskId = stripeObj.getTaskId();
			final Object stripe = stripeObj.getStripe();
			final SerialExecutor serialExecutor = getOrCreateSerialExecutor(stripe.toString());

			// A duplicate id is not queued again, but scheduling still runs. For example,
			// executing task 7 twice sets 7 to an empty string and queues it once; the second call
			// only triggers scheduleNext.
			boolean taskAlreadyInQueue = stripedTaskIds.containsKey(taskId);
			if (taskAlreadyInQueue) {
				logger.debug("Task {} was already scheduled", taskId);
			} else {
				stripedTaskIds.set(taskId, "");
				logger.debug("Task {} was enqueued to stripe '{}'", taskId, stripe);
			}

			serialExecutor.execute(command, !taskAlreadyInQueue);
		} finally {
			unlock("Execute " + command.toString());
		}
	}

	/**
	 * Takes a copy of the scheduled ids and executes only objects whose id is absent from it. An
	 * id added after the copy is still caught by the containsKey check in execute.
	 */
	public void checkTaskIdsAndExecute(Collection<StripedObject> stripedObjects) {
		Set taskIds;

		taskListModificationLock.lock();
		try {
			taskIds = stripedTaskIds.keySet();
		} finally {
			taskListModificationLock.unlock();
		}

		for (StripedObject stripedObject : stripedObjects) {
			boolean alreadyScheduled = taskIds.contains(stripedObject.getTaskId());
			if (!alreadyScheduled) {
				execute(stripedObject);
			}
		}
	}

	/**
	 * Frees ids and stripes claimed by the given member. Ids whose value is still an empty string
	 * (queued, not taken) are kept. Nothing is scheduled here, so a freed stripe resumes on the
	 * next execute for it.
	 */
	public void refreshTaskQueue(String memberUuid) {
		logger.info("Refreshing task queue for cluster member {}.", memberUuid);
		lock("Refresh queue");
		try {
			for (Iterator<Map.Entry<Long, String>> iterator = stripedTaskIds.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Long, String> entry = iterator.next();
				if (entry.getValue().equals(memberUuid)) {
					logger.warn("Removing unprocessed task {}", entry.getKey());
					stripedTaskIds.delete(entry.getKey());
				}
			}

			for (Iterator<Map.Entry<String, String>> iterator = activeStripes.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, String> entry = iterator.next();
				if (entry.getValue().equals(memberUuid)) {
					logger.warn("Removing non-active stripe {}", entry.getKey());
					activeStripes.delete(entry.getKey());
				}
			}
		} finally {
			unlock("Refresh queue");
		}
	}

	/**
	 * Check-then-put is done under the cluster-wide lock held by execute. Executors on different
	 * members share the same queue because its name derives only from the stripe.
	 */
	private SerialExecutor getOrCreateSerialExecutor(String stripe) {
		SerialExecutor serialExecutor = executors.getIfPresent(stripe);
		if (serialExecutor == null) {
			serialExecutor = new SerialExecutor(stripe);
			executors.put(stripe, serialExecutor);
			logger.debug("Executor {} created", stripe);
		}
		return serialExecutor;
	}

	private void lock(String info) {
		logger.trace("Trying to get lock. {}", info);
		lock.lock();
		logger.trace("Locked. {}", info);
	}

	private void unlock(String info) {
		lock.unlock();
		logger.trace("Unlocked. {}", info);
	}

	/**
	 * The pool is shut down here only if the cache is already empty; otherwise
	 * removeEmptySerialExecutor does it when the last executor leaves.
	 */
	@Override
	public void shutdown() {
		lock.lock();
		try {
			state = State.SHUTDOWN;
			cleanUpCacheAndTerminate();
			if (executors.size() == 0) {
				executor.shutdown();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<Runnable> shutdownNow() {
		lock.lock();
		try {
			// Reentrant lock, so shutdown can take it again while it is held here.
			shutdown();
			final List<Runnable> result = new ArrayList<>();
			final ConcurrentMap<String, SerialExecutor> executorsAsMap = executors.asMap();

			// Draining removes the queued tasks from the distributed queues, for the whole
			// cluster.
			for (SerialExecutor exec : executorsAsMap.values()) {
				exec.tasks.drainTo(result);
			}

			// Fires the removal listener for each executor: now-empty ones lose their queue, and
			// any whose stripe is still active is put back.
			executors.invalidateAll();
			cleanUpCacheAndTerminate();

			// Adds the pool's unstarted runnables, which are the wrappers built in scheduleNext.
			result.addAll(executor.shutdownNow());
			return result;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isShutdown() {
		lock.lock();
		try {
			return (state != State.RUNNING);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isTerminated() {
		lock.lock();
		try {
			switch (state) {
				case RUNNING:
					return false;
				case SHUTDOWN:
				default:
					// Cleanup first, so expired idle executors are dropped before the emptiness
					// check.
					executors.cleanUp();

					final ConcurrentMap<String, SerialExecutor> executorsAsMap = executors.asMap();
					for (SerialExecutor runExecutor : executorsAsMap.values()) {
						if (!runExecutor.isEmpty()) {
							return false;
						}
					}
					return executor.isTerminated();
			}
		} finally {
			lock.unlock();
		}
	}

	@Deprecated
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
		throws InterruptedException {
		lock.lock();
		try {
			// awaitNanos releases the cluster-wide lock while waiting, and each wake-up reruns
			// cleanup. For example, with a 5 s timeout and the cache emptied after 2 s, the pool
			// is then awaited for about 3 s.
			executors.cleanUp();

			long remainingTime;
			long waitUntil = System.nanoTime() + unit.toNanos(timeout);
			while ((remainingTime = (waitUntil - System.nanoTime())) > 0 && executors.size() > 0) {
				terminating.awaitNanos(remainingTime);
				executors.cleanUp();
			}
			if (remainingTime <= 0) {
				return false;
			}
			if (executors.size() == 0) {
				return executor.awaitTermination(remainingTime, TimeUnit.NANOSECONDS);
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Setters replace injected collaborators for later calls; memberUUID stays as read in init.
	 */
	public void setHzInstance(HazelcastInstance hzInstance) {
		this.hzInstance = hzInstance;
	}

	public void setTaskListModificationLock(ILock taskListModificationLock) {
		this.taskListModificationLock = taskListModificationLock;
	}

	public void setStripedTaskIds(IMap stripedTaskIds) {
		this.stripedTaskIds = stripedTaskIds;
	}

	public void setLock(ILock lock) {
		this.lock = lock;
	}

	public void setRunnableFactory(StripedRunnableFactory runnableFactory) {
		this.runnableFactory = runnableFactory;
	}

	/**
	 * Removal listener. An empty executor's distributed queue is destroyed, and a non-empty one is
	 * put back so it stays cached. Either way, waiters in awaitTermination are woken.
	 */
	private void removeEmptySerialExecutor(String stripe, SerialExecutor serialExecutor) {
		lock("Check and remove empty serial executor");
		try {
			if (serialExecutor.isEmpty()) {
				logger.debug("Removed serial executor - {}", stripe);
				serialExecutor.tasks.destroy();

				if (state == State.SHUTDOWN && executors.size() == 0) {
					executor.shutdown();
				}
			} else {
				logger.debug("SerialExecutor is not empty for stripe - {}", stripe);
				executors.put(stripe, serialExecutor);
			}
			terminating.signalAll();
		} finally {
			unlock("Check and remove empty serial executor");
		}
	}

	@Override
	public String toString() {
		lock.lock();
		try {
			return "StripedExecutorService: "
				+ "state=" + state
				+ ", executor=" + executor
				+ ", serialExecutors=" + executors;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * cleanUp runs pending expirations, firing the removal listener synchronously on this thread.
	 */
	private void cleanUpCacheAndTerminate() {
		executors.cleanUp();
		terminating.signalAll();
	}

	/**
	 * Serves one stripe on this member, reading the cluster-wide queue named from "tasks_" plus
	 * the stripe.
	 */
	private class SerialExecutor implements Executor, Serializable {

		private final IQueue tasks;

		/**
		 * The stripe this executor serves; always passed in as a string.
		 */
		private final Object stripe;

		private SerialExecutor(Object stripe) {
			this.stripe = stripe;
			tasks = hzInstance.getQueue("tasks_" + stripe);

			logger.trace("SerialExecutor created {}", stripe);
		}

		@SuppressWarnings("FinalizeDeclaration")
		@Override
		protected void finalize() throws Throwable {
			logger.trace("SerialExecutor finalized {}", stripe);
			super.finalize();
		}

		/**
		 * Unsupported because callers must state whether the task is to be queued.
		 */
		@Override
		public void execute(Runnable command) {
			throw new MethodNotSupported("Method 'execute' not supported.");
		}

		/**
		 * Optionally adds the task to the stripe's distributed queue, then schedules the next task.
		 *
		 * @param r - runnable task.
		 * @param addToQueue - if true the task is added to the queue.
		 */
		public void execute(final Runnable r, boolean addToQueue) {
			lock("Serial execute " + r.toString());
			try {
				if (addToQueue) {
					tasks.add(r);
					logger.debug("Task added to queue. {}", ((StripedObject) r).getTaskId());
				}
				scheduleNext();
			} finally {
				unlock("Serial execute " + r.toString());
			}
		}

		/**
		 * Starts at most one task of the stripe. Example: stripe A holds t1 and t2, and t1 runs
		 * with A active. A later execute of t3 queues it and returns at the active check. When t1
		 * ends, removeTaskId clears A and this method starts t2.
		 */
		private void scheduleNext() {
			lock("Schedule next");
			try {
				logger.debug("Queue size = {}, stripe = {}", tasks.size(), stripe);

				if (activeStripes.containsKey(stripe)) {
					logger.debug("Stripe is active {}", stripe);
					return;
				}

				final StripedObject activeTask;

				// Peek, not poll, so the real dequeue happens inside the transaction together with
				// the map writes.
				if ((activeTask = (StripedObject) tasks.peek()) != null) {
					// Touch the cache entry so it does not expire while tasks are pending
					executors.getIfPresent(stripe);
					logger.debug("Task peeked from queue. {}", activeTask.getTaskId());

					// A queued task whose id is gone is dropped, and scheduling retries with the
					// next head.
					if (!stripedTaskIds.containsKey(activeTask.getTaskId())) {
						// Skip task, it might be caused by a node reboot or split brain syndrome.
						StripedObject removedTask = (StripedObject) tasks.poll();
						logger.debug("Task removed from queue. {}", removedTask.getTaskId());
						logger.warn("Task {} was skipped due to incorrect state, may caused by a node reboot or split brain syndrome.", removedTask.getTaskId());
						scheduleNext();
						return;
					}

					StripedObject task = updateDistributedTaskDataInTransaction();

					// On rollback, scheduling retries through recursion until a task is claimed or
					// the queue is empty.
					if (task == null) {
						scheduleNext();
						return;
					}

					final Runnable stripedRunnable = runnableFactory.createStripedRunnable(task);
					final Runnable r = (stripedRunnable != null ? stripedRunnable : task);

					final Object taskId = task.getTaskId();

					// Runs on a pool thread outside the lock. The finally releases the task's
					// claims and starts the next task even when run throws.
					executor.execute(() -> {
						logger.debug("Task {} was started", taskId);
						try {
							r.run();
						} finally {
							removeTaskId(taskId);
							logger.debug("Task {} was processed", taskId);
							scheduleNext();
						}
					});
					terminating.signalAll();
				} else {
					cleanUpCacheAndTerminate();
				}
			} finally {
				unlock("Schedule next");
			}
		}

		/**
		 * Update the task id map and active stripes map in a Hazelcast transaction.
		 *
		 * @return transaction commited task or null if failed or was rolled back.
		 */
		private StripedObject updateDistributedTaskDataInTransaction() {
			// If another member polled the head first, poll yields null and getTaskId throws. The
			// throw is caught, the transaction rolls back and null is returned.
			final TransactionContext context = hzInstance.newTransactionContext();
			context.beginTransaction();
			try {
				final TransactionalQueue txTasks = context.getQueue(tasks.getName());
				final TransactionalMap txTaskIds = context.getMap(stripedTaskIds.getName());
				final TransactionalMap txActiveStripes = context.getMap(activeStripes.getName());
				StripedObject task = (StripedObject) txTasks.poll();
				txTaskIds.set(task.getTaskId(), memberUUID);
				txActiveStripes.set(stripe, memberUUID);
				context.commitTransaction();
				return task;
			} catch (Throwable t) {
				logger.error("Error during update distributed task. ", t);
				context.rollbackTransaction();
			}

			return null;
		}

		/**
		 * Counts as busy while any member runs this stripe, since activeStripes is cluster-wide.
		 */
		public boolean isEmpty() {
			lock.lock();
			try {
				return !activeStripes.containsKey(stripe) && tasks.isEmpty();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public String toString() {
			assert lock.isLockedByCurrentThread();

			return "SerialExecutor: tasks=" + tasks;
		}

		/**
		 * Lock order is the task-list lock, then the cluster-wide lock. If the transaction rolls
		 * back, both entries stay, so the stripe remains marked active.
		 */
		private void removeTaskId(Object taskId) {
			taskListModificationLock.lock();
			try {
				lock("Remove task");
				try {
					final TransactionContext context = hzInstance.newTransactionContext();
					context.beginTransaction();
					try {
						context.getMap(stripedTaskIds.getName()).delete(taskId);
						context.getMap(activeStripes.getName()).delete(stripe);
						context.commitTransaction();
					} catch (Throwable t) {
						logger.error("Error during remove task. ", t);
						context.rollbackTransaction();
					}
				} finally {
					unlock("Remove task");
				}
			} finally {
				taskListModificationLock.unlock();
			}
		}
	}
}
