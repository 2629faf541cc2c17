package com.zallero.objective.impl;

import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunRecordProcessingStatus;
import com.zallero.requester.service.file.dto.FileRunPair;
import com.zallero.requester.service.question.HitItemsDescriptor;
import com.zallero.requester.service.question.IHitItemProvider;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.hit.IHitSubmissionDataItemService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Submits the data of a started run: the records of its main file (the first file id) and of the
 * gold file of its step become the run's data items, which are grouped into hits by the run's mix
 * strategy. The run is then marked as submitted.
 */
@Service
public class RunDataSubmissionService {

	private static final Logger logger = LoggerFactory.getLogger(RunDataSubmissionService.class);

	@Autowired
	private IRunService runService;

	@Autowired
	private IHitService hitService;

	@Autowired
	private IHitDataItemService dataItemService;

	@Autowired
	private IHitSubmissionDataItemService hitSubmissionDataItemService;

	@Autowired
	private IHitTemplateContentService hitTemplateContentService;

	@Autowired
	private IQuestionMixStrategyService questionMixStrategyService;

	/**
	 * Items, hits and the submitted flag are written in one transaction, so a runtime exception
	 * rolls all of them back.
	 */
	@Transactional
	public void submitRunData(FileRunPair fileRunPair) {
		// Loaded again by id; the changes below are made to and saved on this instance, not the
		// pair's run.
		Run run = runService.getById(fileRunPair.getRun().getId());
		// An empty file id list throws IndexOutOfBoundsException.
		Long mainFileId = fileRunPair.getFileIds().get(0);
		List<HitSubmissionDataItem> mainItems = hitSubmissionDataItemService.getHitSubmissionDataItemFromFile(mainFileId);
		mainItems.forEach(item -> item.setType(ContentItemSourceEnum.MAIN));
		// Main items are merged on the question's unique column; with no question, and for gold
		// items, the key is null.
		String mergeKey = run.getQuestion() != null ? run.getQuestion().getUniqueColumnName() : null;
		hitTemplateContentService.create(mainItems, run.getId(), mainFileId, mergeKey);

		// the gold file of the run's step, as the next steps read theirs
		AdditionalDataDescr gold = run.getCampaignMap() != null
				? run.getDescription().getAddData(run.getCampaignMap().getStepIndex()) : null;
		// A file id of -1 or below means the step has no gold file.
		if (gold != null && gold.getFileId() > -1) {
			List<HitSubmissionDataItem> goldItems = hitSubmissionDataItemService.getHitSubmissionDataItemFromFile(
					gold.getFileId());
			goldItems.forEach(item -> item.setType(ContentItemSourceEnum.ADDITIONAL));
			hitTemplateContentService.create(goldItems, run.getId(), gold.getFileId(), null);
		}

		QuestionMixStrategy mixStrategy = run.getMixStrategy();
		// Offset 0 and Integer.MAX_VALUE as the limit give descriptors for all items, not one
		// page.
		List<HitItemsDescriptor> descriptors = questionMixStrategyService.createHitItemDescriptors(mixStrategy, 0,
				Integer.MAX_VALUE);
		IHitItemProvider mainItemsProvider = dataItemService.createMainItemsProvider(descriptors, run.getId());
		IHitItemProvider goldItemsProvider = dataItemService.createGoldItemsProvider(run, false);
		List<AwsHit> hits = hitService.createHitsForRun(
				questionMixStrategyService.groupItemsByHit(descriptors, mainItemsProvider, goldItemsProvider), run);

		// Set only after the hits are created, so a failure above leaves the run unsubmitted.
		run.setSubmitted(true);
		// every record of the run is a hit now: a process's final step may complete
		run.setRecordProcessingStatus(RunRecordProcessingStatus.COMPLETED);
		runService.save(run);
		logger.info("Submitted {} hits of run #{} from file #{}", hits.size(), run.getUuid(), mainFileId);
	}
}
