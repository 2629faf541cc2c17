/*
 * Resumes a run's PAUSED hits one page at a time, each page in its own new transaction, and moves
 * the run itself to MACHINE_PROCESSING once the first page holds no paused hits. A caller keeps
 * calling with offset advanced by batchSize while true comes back.
 */
package com.dorsadex.service.run.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.run.IUpdateRunStatusService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UpdateRunStatusServiceImpl implements IUpdateRunStatusService {

    private static final Logger logger = LoggerFactory.getLogger(UpdateRunStatusServiceImpl.class);

    /**
     * Used only as a label in debug log lines.
     */
    private static final String START_MACHINE_RUN_JOB_NAME = "startMachineRunJob";

    private IHitService hitService;
    private IRunService runService;

    @Autowired
    public UpdateRunStatusServiceImpl(IHitService hitService, IRunService runService) {
        this.hitService = hitService;
        this.runService = runService;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean restorePreviousHitsStatusBatch(Run run, int batchSize, int offset) {
        // The query pages by offset and batchSize and is filtered to PAUSED hits only.
        List<AwsHit> hits = hitService.getByStatus(run, offset, batchSize, AwsHitProcessingStatusEnum.PAUSED);
        boolean wereHitsUpdated = false;

        if (!hits.isEmpty()) {
            hits.forEach(hit -> {
                // SUBMITTED is passed as the fallback status, which the interface describes as the
                // default when no previous status applies.
                hit.restorePreviousStatus(AwsHitProcessingStatusEnum.SUBMITTED);
                logger.debug("JOB: {} for run {}: {} resumed", START_MACHINE_RUN_JOB_NAME, run.getId(), hit.getId());
            });
            // True only when this page held hits, so an empty page ends the caller's loop.
            wereHitsUpdated = true;
        } else if (offset == 0) {
            run.setStatus(RunStatusEnum.MACHINE_PROCESSING);
            runService.save(run);
            logger.debug("JOB: {} for run {}: run status updated to {}", START_MACHINE_RUN_JOB_NAME, run.getId(), RunStatusEnum.MACHINE_PROCESSING);
        }

        return wereHitsUpdated;
    }

}
