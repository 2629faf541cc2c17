/*
 * Manages the stream descriptions tied to runs, each linked to its run through the run UUID stored
 * in objectUUID. The creation methods build an open description stamped with the current time
 * through getDefaultStream and save it. Lookups by run take the first matching description. Status
 * changes go through taskProcessed, reOpenStream and closeStream, and reopen retries on
 * optimistic-lock conflicts. reopenStreamsWithPermanentStreaming reopens permanent streams of
 * processing runs whose active hit count is below their interval value.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.StreamDescription.StreamStatus;
import com.zallero.requester.model.StreamDescription.TimeInterval;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.run.IStreamDescriptionRepository;
import com.zallero.dorsadex.repository.task.ITaskRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StreamService extends BaseService<StreamDescription, Long> implements IStreamService {
    
    private static final Logger logger = LoggerFactory.getLogger(StreamService.class);
    
    @Autowired
    private IStreamDescriptionRepository repository;

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private ITaskRepository taskRepository;
    
    @Override
    public List<StreamDescription> getActiveRunStreams() {
        return repository.getActiveRunStreams();
    }

    @Override
    public StreamDescription createImmediatelyStream(String uuid, long priority) {
        StreamDescription stream = getDefaultStream(uuid, priority, TimeInterval.Immediately, null);
        return save(stream);
    }
    
    @Override
    public StreamDescription createImmediatelyClosedStream(String uuid) {
        // A closed stream is created with priority 0 and no interval value.
        StreamDescription stream = getDefaultStream(uuid, 0, TimeInterval.Immediately, null);
        stream.setStatus(StreamStatus.CLOSED);
        return save(stream);
    }

    @Override
    public StreamDescription createPermanentOpenTaskStream(String uuid, long priority,
            long intervalValue) {
        StreamDescription stream = getDefaultStream(uuid, priority, TimeInterval.PermanentOpenTask, intervalValue);
        return save(stream);
    }

    @Override
    public StreamDescription createStream(String uuid, long priority,
            TimeInterval intervalType, long intervalValue) {
        StreamDescription stream = getDefaultStream(uuid, priority, intervalType, intervalValue);
        return save(stream);
    }

    @Override
    public StreamDescription createOrUpdateStream(String uuid, long priority,
            long intervalValue) {
        TimeInterval intervalType;
        
        // The interval value picks the type. Any positive value gives PermanentOpenTask, so 10
        // gives a permanent stream with value 10. Zero or a negative value gives Immediately, and
        // that value is still stored.
        if (intervalValue > 0)
            intervalType = TimeInterval.PermanentOpenTask;
        else
            intervalType = TimeInterval.Immediately;
        
        // An existing description is updated in place and keeps its status and open time.
        // Otherwise a new open description is built.
        StreamDescription stream = getByRunUuid(uuid);
        
        if (stream == null) {
            stream = getDefaultStream(uuid, priority, intervalType, intervalValue);
        } else {
            stream.setTimeIntervalType(intervalType);
            stream.setPriority(priority);
            stream.setTimeIntervalValue(intervalValue);
        }
        
        return save(stream);
    }
    
    @Override
    public StreamDescription copyStream(String sourceUuid, String targetUuid, StreamStatus status) {
        StreamDescription stream = getByRunUuid(sourceUuid);
        // The source run must have a description. The clone gets the target UUID and keeps the
        // source status unless a status is given.
        StreamDescription copiedStream = stream.clone();
        copiedStream.setObjectUUID(targetUuid);
        if (status != null) {
            copiedStream.setStatus(status);
        }
        return save(copiedStream);
    }

    @Override
    @Transactional(readOnly=true)
    public StreamDescription getByRunUuid(String runUUID) {
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.add(SimpleCriteriaBuilder.Expression.forName("objectUUID").eq(runUUID));
        // If several descriptions share the UUID, only one of them is returned.
        cr.setLimit(1);
        return repository.findAny(cr);
    }
    
    @Override
    public void taskProcessed(String uuid, long tasks, StreamStatus status) {
        StreamDescription stream = getByRunUuid(uuid);
        // A run without a description makes this a silent no-op.
        if (stream == null) return;
        
        // A negative task count on a permanent stream forces OPEN over any passed status. For
        // example, tasks of -1 with CLOSED results in OPEN.
        if (tasks < 0 && stream.getTimeIntervalType() == TimeInterval.PermanentOpenTask) {
            // Permanent streams stay open
            status = StreamStatus.OPEN;
        }
        // A null status that was not forced changes nothing and is only logged.
        if (status != null) {
            stream.setStatus(status);
            repository.saveOrUpdate(stream);
        }
        logger.debug("Run streaming {}, Update status {}", stream.getObjectUUID(), status);
    }
    
    @Override
    public void reOpenStream(String uuid) {
        StreamDescription stream = getByRunUuid(uuid);
        logger.debug("Run streaming {}, reopen ", stream.getObjectUUID());
        // The loop repeats until a save succeeds. On a conflict the stale instance is evicted and
        // reloaded by id, and OPEN is set again on the fresh copy.
        while(true) {
            try {
                stream.setStatus(StreamStatus.OPEN);
                repository.saveOrUpdate(stream);
                break;
            }catch (HibernateOptimisticLockingFailureException e) {
                logger.warn("Run streaming {}, Stale Stream Object reread from DB, v:{}", stream.getObjectUUID(), stream.getVersion());
                repository.evict(stream);
                stream = repository.getById(stream.getId());
            }
        }
    }
    
    @Override
    public void closeStream(StreamDescription stream) {
        logger.trace("Run streaming, close {}", stream.getObjectUUID());
        try {
            stream.setStatus(StreamStatus.CLOSED);
            repository.saveOrUpdate(stream);
        }catch (HibernateOptimisticLockingFailureException e) {
            logger.warn("Run streaming {}, Stale Stream Object reread from DB, v:{}", stream.getObjectUUID(), stream.getVersion());
        }
    }

    @Override
    protected IGenericRepository<StreamDescription, Long> getRepository() {
        return repository;
    }

    @Override
    public void reopenStreamsWithPermanentStreaming() {
        List<StreamDescription> permanentDescriptors = repository.findByProperty("timeIntervalType", TimeInterval.PermanentOpenTask);
        
        // Nothing to do when no description has the permanent type.
        if (permanentDescriptors.isEmpty())
            return;
            
        // Descriptions are indexed by run UUID; a later description with the same UUID replaces
        // the earlier one.
        Map<String, StreamDescription> runStreamIndex = new HashMap<String, StreamDescription>();
        for (StreamDescription streamDescription : permanentDescriptors) {
            runStreamIndex.put(streamDescription.getObjectUUID(), streamDescription);
        }
        
        Object[] runUuids = runStreamIndex.keySet().toArray(new String[runStreamIndex.size()]);
      
        SimpleCriteriaBuilder cr = new SimpleCriteriaBuilder();
        
        cr.add(SimpleCriteriaBuilder.Expression.forName("uuid").in(runUuids));
        // Only runs in a processing status among the indexed UUIDs are considered.
        cr.add(SimpleCriteriaBuilder.Expression.forName("status").in(RunStatusEnum.PROCESSING_STATUSES));
        
        List<Run> runs= runRepository.findAll(cr);
        
        for (Run run : runs) {
            int activeHits = taskRepository.getActiveHitCountForStreaming(run.getUuid());
            StreamDescription description = runStreamIndex.get(run.getUuid());
            // The active hit count is compared with the interval value. With a value of 10, 7
            // active hits reopen the stream, while 10 leaves it unchanged.
            if (activeHits < description.getTimeIntervalValue()) {
                description.setStatus(StreamStatus.OPEN);
                logger.debug("Re-opened stream for run #{} because of permanent type", run.getUuid());
            }
        }
    }

    /**
     * The interval value may be null, which the immediate and closed creators pass.
     */
    private StreamDescription getDefaultStream(String uuid, long priority, TimeInterval intervalType, Long intervalValue) {
        StreamDescription result =  new StreamDescription();
        result.setStatus(StreamStatus.OPEN);
        result.setObjectUUID(uuid);
        result.setOpenTime(System.currentTimeMillis());   
        result.setPriority(priority);
        result.setTimeIntervalType(intervalType);
        result.setTimeIntervalValue(intervalValue);
        
        return result;
    }
}
