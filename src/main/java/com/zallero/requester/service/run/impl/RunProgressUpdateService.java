/*
 * Schedules updates of run progress statistics. The run service supplies run ids paired with their
 * root run UUIDs, and one striped task per run is submitted to the distributed striped executor.
 * scheduleRunStatsUpdate only submits this work; the updates themselves run inside the executor.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.requester.service.run.IRunService;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.concurrency.stripes.dto.RunStatsUpdateStripedObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunProgressUpdateService {

	private final IRunService runService;
	private final DistStripedExecutorService stripedExecutorService;

	@Autowired
	public RunProgressUpdateService(IRunService runService, DistStripedExecutorService stripedExecutorService) {
		this.runService = runService;
		this.stripedExecutorService = stripedExecutorService;
	}

	public void scheduleRunStatsUpdate() {
		Map<Long, String> runIds = runService.getRunIdsForProgressUpdate();
		for (Map.Entry<Long, String> entry : runIds.entrySet()) {
			Long runId = entry.getKey();
			String rootRunUuid = entry.getValue();
			// Each task carries its root run UUID alongside the run id.
			stripedExecutorService.execute(new RunStatsUpdateStripedObject(runId, rootRunUuid));
		}
	}
}
