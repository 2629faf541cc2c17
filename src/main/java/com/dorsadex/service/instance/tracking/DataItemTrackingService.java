/*
 * Manages data-item tracking across runs. It creates a tracker tied to a run's root run, writes a
 * record for each submission of a data item that carries a tracker, and reports whether a
 * campaign's workflow contains a step that starts tracking. Trackers are only created for
 * non-composite runs that have a root run UUID.
 */
package com.dorsadex.service.instance.tracking;

import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.service.run.IRunService;
import com.google.common.base.Preconditions;
import com.dorsadex.model.instance.tracking.DataItemTracker;
import com.dorsadex.model.instance.tracking.DataItemTrackerRecord;
import com.dorsadex.repository.instance.tracking.DataItemTrackerRecordRepository;
import com.dorsadex.repository.instance.tracking.DataItemTrackerRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to work with data item tracking
 */
@Service
public class DataItemTrackingService implements IDataItemTrackingService {
	private final DataItemTrackerRepository trackerRepository;
	private final DataItemTrackerRecordRepository recordRepository;
	private final IRunService runService;

	@Autowired
	public DataItemTrackingService(DataItemTrackerRepository trackerRepository, DataItemTrackerRecordRepository recordRepository, IRunService runService) {
		this.trackerRepository = trackerRepository;
		this.recordRepository = recordRepository;
		this.runService = runService;
	}

	@Override
	public DataItemTracker createTracker(Run run) {
		// Each failed check throws IllegalArgumentException. Because the root UUID must be
		// non-null here, getRootRun always loads the root through the run service and never
		// returns the given run.
		Preconditions.checkArgument(run.getExecutingType() != ExecutingTypeEnum.COMPOSITE);
		Preconditions.checkArgument(run.getRootRunUUID() != null);
		Run rootRun = getRootRun(run);
		DataItemTracker newTracker = new DataItemTracker();
		newTracker.setRootRun(rootRun);
		trackerRepository.create(newTracker);
		return newTracker;
	}

	@Override
	@Transactional
	public void logHitSubmission(HitSubmissionDataItem dataItem) {
		// An item without a tracker is skipped with no record and no error.
		if (dataItem.getTracker() != null) {
			recordRepository.create(new DataItemTrackerRecord(dataItem.getTracker(), dataItem));
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isTrackingActivated(CampaignStructure campaignStructure) {
		IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(campaignStructure.getCompositeStructureXml());
		// The composite structure XML is parsed on every call. The result is true as soon as any
		// task element is a tracking-start step, and false when there are no such elements.
		return graphModel.getTaskElements().stream().anyMatch(WorkflowDesignerUtil::isTrackingStartedSTP);
	}

	private Run getRootRun(Run run) {
		// With no root UUID, the run is treated as its own root.
		if (run.getRootRunUUID() != null) {
			return runService.getByUUID(run.getRootRunUUID());
		}
		return run;
	}
}
