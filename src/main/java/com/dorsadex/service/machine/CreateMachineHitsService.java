/*
 * Scans for machine runs that still have hits to create or are in ready status. It hands each run
 * id, with its root run uuid, to the distributed striped executor as a task-creator object. The
 * method is synchronized, so scans on one instance do not overlap.
 */
package com.dorsadex.service.machine;

import com.zallero.requester.service.run.IRunService;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.concurrency.stripes.dto.MachineTaskCreatorStripedObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreateMachineHitsService {

    private static final Logger logger = LoggerFactory.getLogger(CreateMachineHitsService.class);

    @Autowired
    private IRunService runService;

    @Autowired
    private DistStripedExecutorService stripedExecutorService;

    public synchronized void processCreateMachineHits() {
        // Wall-clock timing is taken only for the trace log of the retrieval.
        long now = System.currentTimeMillis();
        Map<Long, String> runs = runService.findMachineRunsWithNotSubmittedHitOrReadyStatus();
        logger.trace("Retrieval of {} executable runs took {} ms", runs.size(), System.currentTimeMillis() - now);
        for (Map.Entry<Long, String> entry : runs.entrySet()) {
            Long runId = entry.getKey();
            String rootRunUuid = entry.getValue();
            stripedExecutorService.execute(new MachineTaskCreatorStripedObject(runId, rootRunUuid));
        }
    }

}
