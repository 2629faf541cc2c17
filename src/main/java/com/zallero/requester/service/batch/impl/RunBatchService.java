package com.zallero.requester.service.batch.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.service.batch.IRunBatchService;
import com.zallero.requester.service.run.IRunHitTypeService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the HIT types that new tasks of a run are generated under in line with the run's current
 * settings. A batchable HIT type groups the run's tasks of one crowd under one registered type
 * that carries the current price, so a changed price gets a newly registered type.
 */
@Service
@Transactional
public class RunBatchService implements IRunBatchService {

    private static final Logger logger = LoggerFactory.getLogger(RunBatchService.class);

    @Autowired
    private IRunService runService;

    @Autowired
    private IRunHitTypeService runHitTypeService;

    /**
     * Registers the run's HIT type again for every crowd of its workforce, for plain tasks and,
     * where the run already has one, for rework tasks, and makes it the actual type of the crowd.
     * Tasks already on the marketplace keep their type; only tasks created afterwards use the new
     * one. A crowd whose registration fails keeps its current type.
     */
    @Override
    public void changeRunHitType(Run run, boolean isBatchable) {
        // The run is locked like any other hit type update, so concurrent streaming does not
        // overwrite the types added here.
        Run lockedRun = runService.fetchByIdExclusive(run.getId());
        // A run without a description or workforce has no crowds to register types for.
        Workforce workforce = lockedRun.getDescription() == null ? null : lockedRun.getDescription().getWorkforce();
        // Machine tasks go to no crowd, so they have no HIT type to change.
        if (lockedRun.isMachineTask() || workforce == null) {
            logger.debug("Run #{} has no crowd HIT types to change", lockedRun.getUuid());
            return;
        }

        boolean changed = false;
        // Each crowd is changed on its own: one failed registration leaves the other crowds' new
        // types in place.
        for (Crowd crowd : workforce.getCrowds()) {
            changed |= changeHitType(lockedRun, crowd, false, isBatchable);
            // A rework type is registered again only for crowds that already have one; none is
            // added here.
            if (lockedRun.getRunHitTypeIdByCrowd(crowd, true) != null) {
                changed |= changeHitType(lockedRun, crowd, true, isBatchable);
            }
        }

        // The locked run is saved only when at least one type was added.
        if (changed) {
            runService.save(lockedRun);
        }
    }

    /**
     * Returns false, leaving the run unchanged, when no type id comes back.
     */
    private boolean changeHitType(Run run, Crowd crowd, boolean rework, boolean isBatchable) {
        String hitTypeId = runHitTypeService.getOrCreateHitType(run, crowd, isBatchable, rework);
        if (hitTypeId == null) {
            logger.warn("HIT type of run #{} for crowd '{}' (rework: {}) was not changed", run.getUuid(), crowd.getId(), rework);
            return false;
        }
        run.addRunHitTypeForCrowd(crowd, hitTypeId, isBatchable, rework);
        logger.info("Run #{} uses HIT type '{}' for crowd '{}' (rework: {}, batchable: {})", run.getUuid(), hitTypeId,
                crowd.getId(), rework, isBatchable);
        return true;
    }
}
