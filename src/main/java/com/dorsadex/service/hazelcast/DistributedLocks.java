/*
 * Provides cluster-wide locks on Hazelcast, grouped by what they guard. Fixed ILock beans cover
 * task distribution and HIT type changes, one for sandbox and one for production, plus one for
 * rendering. Per-entity locks are keys of baseLocksMap, named by a prefix plus the entity id, so
 * every lock call needs a matching unlock with the same arguments. Run locks come from a queue of
 * pre-created read-write lock names, and activeRunLock binds a run id to a borrowed name while
 * that run is in use. init must run before any run lock call, since it creates lockService and
 * fills the pool.
 */
package com.dorsadex.service.hazelcast;

import ca.solroro.lock.DistributedLockService;
import ca.solroro.lock.DistributedLocksUtil;
import ca.solroro.lock.DistributedReentrantReadWriteLock;

import com.zallero.utils.UUIDUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.dorsadex.service.properties.HazelcastProperties;
import com.dorsadex.service.properties.LockWaitProperties;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistributedLocks {

    private final static Logger logger = LoggerFactory.getLogger(DistributedLocks.class);

    @Resource
    private ILock taskDistributionSandboxLock;
    @Resource
    private ILock taskDistributionProductionLock;
    @Resource
    private ILock changeHitTypeSandboxLock;
    @Resource
    private ILock changeHitTypeProductionLock;

    @Resource
    private ILock hitForRenderingLock;

    /**
     * Map used for its per-key locks; each key is a prefixed lock name built by the private name
     * helpers.
     */
    @Resource
    private IMap baseLocksMap;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    // Init locker - used for locking on init of runs' lock pool
    @Resource
    private ILock distributedLocksInitLock;
    /**
     * Queue of free run lock names; a name leaves it in lockRun and goes back in unlockRun.
     */
    @Resource
    private IQueue runLocksPool;

    /**
     * Maps a run id to its borrowed lock name. Its per-key lock guards every read and change of
     * that entry in lockRun and unlockRun.
     */
    @Resource
    private IMap activeRunLock;

    @Autowired
    private HazelcastProperties hazelcastProperties;
    @Autowired
    private LockWaitProperties lockWaitProperties;
    private DistributedLockService lockService;

    /**
     * Runs after injection: it builds the read-write lock service on the shared Hazelcast
     * instance, then fills the run lock pool, which needs that service.
     */
    @PostConstruct
    private void init() {
        lockService = DistributedLockService.newHazelcastLockService(hazelcastInstance);
        initRunLocksPool();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Task Distribution Lock
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public ILock taskDistribution(boolean sandbox) {
        return sandbox ? taskDistributionSandboxLock : taskDistributionProductionLock;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Change HIT Type Lock
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public ILock changeHitType(boolean sandbox) {
        return sandbox ? changeHitTypeSandboxLock : changeHitTypeProductionLock;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking Runs
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockRun(Long runId, boolean writeLock) {
        activeRunLock.lock(runId);
        logger.trace("locking run = {}-{}", runId, writeLock);
        Lock lock;
        String lockName;
        try {
            lockName = (String) activeRunLock.get(runId);
            if (lockName == null) {
                // Polls without blocking first; only when the pool is empty does it log a warning
                // and wait up to one day for a name to come back.
                lockName = (String) runLocksPool.poll();
                logger.trace("lock fetched from pool = {}-{}, lockName = {}", runId, writeLock, lockName);
                if (lockName == null) {
                    logger.warn("Run's locks pool is empty. Waite for polling lockName. runId: '{}'", runId);
                    lockName = (String) runLocksPool.poll(1, TimeUnit.DAYS);
                }
                activeRunLock.set(runId, lockName);
            }

            ReadWriteLock reentrantReadWriteLock = lockService.getReentrantReadWriteLock(lockName);
            lock = writeLock ? reentrantReadWriteLock.writeLock() : reentrantReadWriteLock.readLock();

        } catch (InterruptedException e) {
            // An interruption while waiting on the pool is rethrown as IllegalStateException, and
            // the finally block still releases the map key lock.
            logger.error("Run '{}' did not get lock name from pool.", runId);
            throw new IllegalStateException(e);
        } finally {
            activeRunLock.unlock(runId);
        }
        lock.lock();
        // Recheck under the map-key lock: the name may have gone back to the pool before this
        // thread got the lock, in which case release it and start again.
        boolean current;
        activeRunLock.lock(runId);
        try {
            current = lockName.equals(activeRunLock.get(runId));
        } finally {
            activeRunLock.unlock(runId);
        }
        if (!current) {
            lock.unlock();
            // The retry goes back through the binding step, so the run may end up bound to a
            // different pooled name.
            lockRun(runId, writeLock);
            return;
        }
        logger.trace("locked run = {}-{}", runId, writeLock);
    }

    /**
     * The whole release happens under the run's map key lock. When this thread is the only holder
     * and the lock reports no waiters, the name goes back to the pool and the binding is removed
     * before the lock is released. A thread that has read the old name but not yet called lock()
     * is not counted as waiting; lockRun's recheck covers that case.
     */
    public void unlockRun(Long runId, boolean writeLock) {
        activeRunLock.lock(runId);
        logger.trace("unlocking run = {}-{}", runId, writeLock);
        try {
            String lockName = (String) activeRunLock.get(runId);
            DistributedReentrantReadWriteLock rwLock = (DistributedReentrantReadWriteLock) lockService.getReentrantReadWriteLock(lockName);
            Lock lock = writeLock ? rwLock.writeLock() : rwLock.readLock();

            // Return the lock name to the pool when this is the last holder and nobody waits
            if (DistributedLocksUtil.getReentrantLockHoldCount(rwLock) == 1 &&
                    DistributedLocksUtil.getWaitingThreadsCount(rwLock) == 0) {
                runLocksPool.add(lockName);
                activeRunLock.delete(runId);
                logger.trace("lock run returned to pool = {}-{}", runId, writeLock);
            }
            lock.unlock();
            logger.trace("unlocked run = {}-{}", runId, writeLock);

        } finally {
            activeRunLock.unlock(runId);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking Workers
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockWorkers(Collection<String> workerIds) {
        SortedSet<String> sortedIds = new TreeSet<>(workerIds);
        long lockWaitTimeout = lockWaitProperties.getWorkerLockTimeoutMillis();
        for (String workerId : sortedIds) {
            try {
                logger.trace("Lock worker {}", workerId);
                String workerLockName = getWorkerLockName(workerId);
                boolean locked = baseLocksMap.tryLock(workerLockName, lockWaitTimeout, TimeUnit.MILLISECONDS);
                if (!locked) {
                    logger.debug("Lock wait timeout for worker '{}'", workerId);
                    throw new TimeoutException("Worker '" + workerId + "' lock wait timeout");
                }
            } catch (Exception e) {
                unlockWorkers(sortedIds.headSet(workerId));
                throw new RuntimeException("Failed to lock worker '" + workerId + "'", e);
            }
        }
    }

    /**
     * Releases in reverse sorted order. A failed unlock is logged at trace level and skipped, so
     * the remaining ids are still released.
     */
    public void unlockWorkers(Collection<String> workerIds) {
        SortedSet<String> sortedIds = new TreeSet<>(workerIds).descendingSet();
        for (String workerId : sortedIds) {
            try {
                baseLocksMap.unlock(getWorkerLockName(workerId));
                logger.trace("Unlocked worker {}", workerId);
            } catch (Exception e) {
                logger.trace("Failed to unlock worker {}", workerId, e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking Assignments
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockAssignment(String assignmentId) {
        baseLocksMap.lock(getAssignmentLockName(assignmentId));
    }

    public void unlockAssignment(String assignmentId) {
        baseLocksMap.unlock(getAssignmentLockName(assignmentId));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking Workers' preferences
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockPreference(String tableName, Long userId) {
        baseLocksMap.lock(getPreferenceLockName(tableName, userId));
    }

    public void unlockPreference(String tableName, Long userId) {
        baseLocksMap.unlock(getPreferenceLockName(tableName, userId));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking machine sources
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockMachineSource(Long machineSourceId, boolean threadsPerNode) {
        if (machineSourceId != null && !threadsPerNode) {
            baseLocksMap.lock(getMachineSourceLockName(machineSourceId));
        }
    }

    public void unlockMachineSource(Long machineSourceId, boolean threadsPerNode) {
        if (machineSourceId != null && !threadsPerNode) {
            baseLocksMap.unlock(getMachineSourceLockName(machineSourceId));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking original campaigns where human data had been taken from
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void lockHumanCampaignForTraining(String campaignUUID) {
        if (campaignUUID != null) {
            baseLocksMap.lock(getOriginalCampaignLockName(campaignUUID));
        }
    }

    public void unlockHumanCampaignForTraining(String campaignUUID) {
        if (campaignUUID != null) {
            baseLocksMap.unlock(getOriginalCampaignLockName(campaignUUID));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking HIT for rendering
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockHitForRendering() {
        hitForRenderingLock.lock();
    }

    public void unlockHitForRendering() {
        hitForRenderingLock.unlock();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking BotTask for processing
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockBotTaskProcessing(long taskId) {
        baseLocksMap.lock(getBotTaskProcessingLockName(taskId));
    }

    public void unlockBotTaskProcessing(long taskId) {
        baseLocksMap.unlock(getBotTaskProcessingLockName(taskId));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Locking dataStore
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void lockDataStore(String name) {
        baseLocksMap.lock(getDatastoreLockName(name));
    }

    public void unlockDataStore(String name) {
        baseLocksMap.unlock(getDatastoreLockName(name));
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private String getPreferenceLockName(String tableName, Long userId) {
        return tableName + "_" + userId;
    }

    private String getWorkerLockName(String workerId) {
        return "workerLock_" + workerId;
    }

    private String getOriginalCampaignLockName(String campaignUUID) {
        return "originalCampaignLock_" + campaignUUID;
    }

    private String getAssignmentLockName(String assignmentId) {
        return "assignmentLock_" + assignmentId;
    }

    private String getMachineSourceLockName(Long machineSourceId) {
        return "machineSourceLock_" + machineSourceId;
    }

    private String getBotTaskProcessingLockName(Long taskId) {
        return "botTaskProcessingLock_" + taskId;
    }

    /**
     * Serialized by distributedLocksInitLock so that nodes starting together fill the shared pool
     * once. The first caller adds the configured number of fresh "runLock_" plus UUID names,
     * creating each lock as its name is queued. Any later caller that finds the pool non-empty
     * returns at once.
     */
    private void initRunLocksPool() {
        distributedLocksInitLock.lock();
        try {
            if (!runLocksPool.isEmpty()) {
                return;
            }
            String lockName;
            for (int j = 0; j < hazelcastProperties.getRunLocksPoolSize(); j++) {
                lockName = getRunLockName(UUIDUtils.generateUUID());
                runLocksPool.add(lockName);
                // Create the lock right away
                lockService.getReentrantReadWriteLock(lockName);
            }
        } finally {
            distributedLocksInitLock.unlock();
        }
    }

    private String getRunLockName(String uuid) {
        return "runLock_" + uuid;
    }

    private String getDatastoreLockName(String name) {
        return "dataStore_" + name;
    }
}
