/*
 * Works out how many processing attempts a hit's run allows, and records attempts against a hit.
 * The limit is the run description's own value when it sets one, otherwise the application-wide
 * default. The uuid and id overloads load the run with its description eagerly and pass it to the
 * Run overload. The two increment methods each run in a new transaction, update the hit's attempt
 * counter and last processing time, and flag the run as having processing issues once its limit is
 * reached or forced.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.run.IRunRecordProcessingRetryService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.dorsadex.service.properties.ApplicationPropertiesBean;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RunRecordProcessingRetryService implements IRunRecordProcessingRetryService {

    @Autowired
    private IRunRepository runRepository;
    
    @Autowired
    private IHitService hitService;
    
    @Autowired
    private ApplicationPropertiesBean applicationPropertiesBean;
    
    @Autowired
    private RunProcessingIssuesService processingIssuesService;
    

    @Override
    @Transactional(readOnly = true)
    public int getDefaultMaximumProcessingCount() {
        return applicationPropertiesBean.getMaximumProcessingCount();
    }

    @Override
    @Transactional(readOnly = true)
    public int getMaximumProcessingCount(String runUuid) {
        Run run = runRepository.getEager("uuid", runUuid, "description");
        return getMaximumProcessingCount(run);
    }

    @Override
    @Transactional(readOnly = true)
    public int getMaximumProcessingCount(Long runId) {
        Run run = runRepository.fetchEagerlyById(runId, Collections.singletonList("description"));
        return getMaximumProcessingCount(run);
    }

    @Override
    @Transactional(readOnly = true)
    public int getMaximumProcessingCount(Run run) {
        // A null run, a run without a description, or a description with no limit set all fall
        // back to the application default.
        if (run != null && run.getDescription()!=null && run.getDescription().getMaximumProcessingCount() != null) {
            return run.getDescription().getMaximumProcessingCount();
        }
        return getDefaultMaximumProcessingCount();
    }
    
    @Override
    @Transactional(readOnly = true)
    public int getMaximumProcessingCountByHitId(Long hitId){
        // The repository resolves the threshold from the hit id alone; null means the hit's run
        // sets no limit of its own.
        Integer runSpecificAttempts = runRepository.getHitRunAttemptsThreshold(hitId);
        if (runSpecificAttempts != null){
            return runSpecificAttempts;
        }
        return getDefaultMaximumProcessingCount();
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void incrementAttempt(Long hitId) {
        AwsHit hit = hitService.getById(hitId);
        int processingCount = getMaximumProcessingCount(hit.getRun());
        // The count is read before the increment. With a limit of 3, the run is flagged on the
        // call that moves the count from 3 to 4, not from 2 to 3.
        int processingAttempts = hit.getProcessesAttemptCount();
        hit.setProcessesAttemptCount(hit.getProcessesAttemptCount() + 1);
        hit.setLastProcessingTime(System.currentTimeMillis());
        if (processingAttempts >= processingCount) {
            String runUuid = hit.getRun().getUuid();
            processingIssuesService.setHasProcessingIssuesByUUID(runUuid);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void incrementAttemptToMax(Long hitId){
        AwsHit hit = hitService.getById(hitId);
        int processingCount = getMaximumProcessingCount(hit.getRun());
        // The count becomes one past the limit (6 for a limit of 5), whatever it was before, and
        // the run is flagged unconditionally.
        hit.setProcessesAttemptCount(processingCount +1);
        hit.setLastProcessingTime(System.currentTimeMillis());
        String runUuid = hit.getRun().getUuid();
        processingIssuesService.setHasProcessingIssuesByUUID(runUuid);
    }
  
}
