/*
 * Puts a local ReentrantReadWriteLock, plus a cluster lock for writes, behind the ReadWriteLock
 * interface. The read view takes only the local read lock. The write view takes the local write
 * lock and then the cluster lock, drops the local one if the cluster step fails, and releases in
 * reverse order. Both views share one LockImpl: a thread sits in queuedThreads while it waits in
 * lock or timed tryLock, and numberOfThreads rises on each successful take and falls on each
 * unlock.
 */
package ca.solroro.lock;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named reentrant read-write lock of the cluster. Readers share the lock within this member; the
 * write lock also takes the cluster lock of the same name, so writers exclude each other on every
 * member. It keeps count of its holds and of the threads waiting for it (see
 * {@link DistributedLocksUtil}).
 */
public class DistributedReentrantReadWriteLock implements ReadWriteLock {

	final LockImpl lockImpl;

	private final Lock readLock;

	private final Lock writeLock;

	DistributedReentrantReadWriteLock(Lock clusterLock) {
		this.lockImpl = new LockImpl();
		// One local lock sits behind both views, so readers and writers on this member exclude
		// each other under ReentrantReadWriteLock's usual rules.
		ReentrantReadWriteLock local = new ReentrantReadWriteLock();
		this.readLock = new CountingLock(local.readLock(), null);
		this.writeLock = new CountingLock(local.writeLock(), clusterLock);
	}

	@Override
	public Lock readLock() {
		return readLock;
	}

	@Override
	public Lock writeLock() {
		return writeLock;
	}

	static final class LockImpl {

		/** Holds of the lock, read and write, reentrant holds counted each. */
		final AtomicLong numberOfThreads = new AtomicLong();

		/** Threads waiting to take the lock. */
		final Queue<Thread> queuedThreads = new ConcurrentLinkedQueue<>();
	}

	/**
	 * Not static, so both views update the outer lockImpl.
	 */
	private final class CountingLock implements Lock {

		private final Lock localLock;

		private final Lock clusterLock;

		CountingLock(Lock localLock, Lock clusterLock) {
			this.localLock = localLock;
			this.clusterLock = clusterLock;
		}

		@Override
		public void lock() {
			Thread thread = Thread.currentThread();
			// Listed as waiting before it blocks; the finally removes it whether the take succeeds
			// or throws.
			lockImpl.queuedThreads.add(thread);
			try {
				// Local first, then cluster. If the cluster take throws, the local lock is
				// released before rethrowing, so a failure never leaves half the pair held.
				localLock.lock();
				if (clusterLock != null) {
					try {
						clusterLock.lock();
					} catch (RuntimeException e) {
						localLock.unlock();
						throw e;
					}
				}
				lockImpl.numberOfThreads.incrementAndGet();
			} finally {
				lockImpl.queuedThreads.remove(thread);
			}
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			// An interrupt comes out of tryLock itself; a false return, which needs the whole
			// capped wait to run out, is reported the same way.
			if (!tryLock(Long.MAX_VALUE, TimeUnit.DAYS)) {
				throw new InterruptedException();
			}
		}

		@Override
		public boolean tryLock() {
			if (!localLock.tryLock()) {
				return false;
			}
			if (clusterLock != null && !clusterLock.tryLock()) {
				localLock.unlock();
				return false;
			}
			lockImpl.numberOfThreads.incrementAndGet();
			return true;
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			Thread thread = Thread.currentThread();
			// toNanos saturates at Long.MAX_VALUE for a huge wait like lockInterruptibly's, and
			// adding that to System.nanoTime() could wrap. The wait is therefore capped at
			// Long.MAX_VALUE / 2 first.
			long deadline = System.nanoTime() + Math.min(unit.toNanos(time), Long.MAX_VALUE / 2);
			lockImpl.queuedThreads.add(thread);
			try {
				if (!localLock.tryLock(time, unit)) {
					return false;
				}
				if (clusterLock != null) {
					boolean locked;
					try {
						// The cluster only gets what is left, never negative. With a 10-second
						// timeout and 3 seconds spent on the local lock, it waits about 7; at 0 it
						// tries once without waiting.
						locked = clusterLock.tryLock(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
					} catch (InterruptedException | RuntimeException e) {
						localLock.unlock();
						throw e;
					}
					if (!locked) {
						localLock.unlock();
						return false;
					}
				}
				lockImpl.numberOfThreads.incrementAndGet();
				return true;
			} finally {
				lockImpl.queuedThreads.remove(thread);
			}
		}

		@Override
		public void unlock() {
			if (clusterLock != null) {
				clusterLock.unlock();
			}
			localLock.unlock();
			lockImpl.numberOfThreads.decrementAndGet();
		}

		@Override
		public Condition newCondition() {
			throw new UnsupportedOperationException("Conditions are not supported by distributed locks");
		}
	}
}
