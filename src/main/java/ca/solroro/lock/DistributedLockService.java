/*
 * Caches one DistributedReentrantReadWriteLock per name, built on first request around the
 * Hazelcast lock named by the prefix plus the name. Nothing in this class removes an entry, so
 * each name keeps its wrapper for the life of the service.
 */
package ca.solroro.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;

import com.hazelcast.core.HazelcastInstance;

/**
 * Hands out the named read-write locks of the cluster; a name always gives the same lock.
 */
public class DistributedLockService {

	/**
	 * For example, the name "orders" uses the Hazelcast lock "rw-lock:orders".
	 */
	private static final String CLUSTER_LOCK_PREFIX = "rw-lock:";

	private final HazelcastInstance hazelcastInstance;

	private final ConcurrentMap<String, DistributedReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

	private DistributedLockService(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	public static DistributedLockService newHazelcastLockService(HazelcastInstance hazelcastInstance) {
		return new DistributedLockService(hazelcastInstance);
	}

	/**
	 * Reads the map first without locking; a null name fails in this ConcurrentHashMap lookup.
	 */
	public ReadWriteLock getReentrantReadWriteLock(String name) {
		DistributedReentrantReadWriteLock lock = locks.get(name);
		if (lock == null) {
			DistributedReentrantReadWriteLock created = new DistributedReentrantReadWriteLock(
					hazelcastInstance.getLock(CLUSTER_LOCK_PREFIX + name));
			// Two threads that miss at the same time may each build a wrapper. putIfAbsent returns
			// the one stored first, and the loser adopts it and drops its own, so callers always
			// share one object per name.
			lock = locks.putIfAbsent(name, created);
			if (lock == null) {
				lock = created;
			}
		}
		return lock;
	}
}
