/*
 * Static read-only accessors for a DistributedReentrantReadWriteLock's internals: the
 * numberOfThreads counter value and the size of queuedThreads.
 */
package ca.solroro.lock;

public class DistributedLocksUtil {

    private DistributedLocksUtil() {
    }

    public static long getReentrantLockHoldCount(DistributedReentrantReadWriteLock lock) {
        return lock.lockImpl.numberOfThreads.get();
    }

    public static long getWaitingThreadsCount(DistributedReentrantReadWriteLock lock) {
        return lock.lockImpl.queuedThreads.size();
    }
}
