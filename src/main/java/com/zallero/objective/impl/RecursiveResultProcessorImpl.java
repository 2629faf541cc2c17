/*
 * Moves unfinished work of a human, non-qualification run into a child run. Data items of hits
 * that are ready to advance and either unsubmitted, or submitted and disposed, are regrouped into
 * new hits. processRecursiveCampaign runs these steps in order: countReadyToSubmitTasks sorts the
 * hits, gold items from the root run's file are removed from the task items, isReadyToSendTasks
 * decides whether to send now, and createNewTaskData builds the item lists. Then the child run is
 * created or has its stream reopened. Source hits are marked as advanced after their new hits are
 * created, so later calls skip them.
 */
package com.zallero.objective.impl;

import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.objective.IRecursiveResultProcessor;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Recursive result processor. Collects rejected or unsubmitted tasks of a run
 * and sends their data items as new tasks to a child run.
 */
@Service
public class RecursiveResultProcessorImpl implements IRecursiveResultProcessor {
	private static final Logger logger = LoggerFactory.getLogger(RecursiveResultProcessorImpl.class);
	@Autowired
	private IHitService hitService;
	@Autowired
	private IHitTemplateContentService hitTemplateContentService;
	@Autowired
	private ISubmissionDataItemRepository dataItemRepository;
	@Autowired
	private IEventTrackingService eventTrackingService;
	@Autowired
	private IRunService runService;
	@Autowired
	private IStreamService streamService;
	@Autowired
	private IHitDataItemService dataItemService;

	/**
	 * Streams ready tasks of the run into its child run, creating the child run
	 * if needed. Hits that are not ready to advance are skipped.
	 */
	@Override
	public Run processRecursiveCampaign(Run run, String username, boolean forceRecursive) {
		Run childRun = null;

		// Machine and qualification runs never recurse, so the method returns null for them.
		if (!run.isMachine() && !run.isQualification()) {
			Integer count = run.getRecursiveCount();
			// forceRecursive bypasses the depth limit. Example: with a threshold of 3 and a count
			// of 3, the run recurses only when forced.
			if (count < run.getQuestion().getRecursiveThreshold() || forceRecursive) {
				Set<AwsHit> streamedHits = new HashSet<>();
				Set<AwsHit> activeHits = new HashSet<>();
				Set<HitSubmissionDataItem> taskDataItems = new HashSet<>();
				long time = System.currentTimeMillis();

				// The three sets are output parameters filled by this call.
				countReadyToSubmitTasks(run, streamedHits, activeHits, taskDataItems, forceRecursive);
				logger.debug("Recursive run: {} Count submissions for streaming {} s", run.getUuid(),
						(System.currentTimeMillis() - time) / 1000);

				time = System.currentTimeMillis();
				Set<HitSubmissionDataItem> fileGoldSubmissionDataItems = getGoldQuestionFromFile(run);
				// Items that also belong to the root run's file are dropped here, so they are not
				// sent as ordinary tasks; they can return below as gold items.
				taskDataItems.removeAll(fileGoldSubmissionDataItems);
				logger.debug("Recursive run: {} Remove gold questions {} s", run.getUuid(),
						(System.currentTimeMillis() - time) / 1000);

				time = System.currentTimeMillis();
				if (isReadyToSendTasks(run, streamedHits, activeHits, taskDataItems)) {
					String childRunUUID = run.getChildrenRunUUID();
					Set<HitSubmissionDataItem> existQuestions = new HashSet<>();
					// For an existing child run, existQuestions ends up as the file items already
					// stored in that child run, and those items are removed from the gold list.
					if (childRunUUID != null) {
						childRun = runService.getByUUID(childRunUUID);
						existQuestions.addAll(dataItemRepository.findByProperty("runId", childRun.getId()));
						existQuestions.retainAll(fileGoldSubmissionDataItems);
						fileGoldSubmissionDataItems.removeAll(existQuestions);
					}

					List<HitSubmissionDataItem> goldQuestion = new ArrayList<>(fileGoldSubmissionDataItems);
					// A repeated mix strategy on the child run puts the already used gold items
					// back, so the full file set is offered again.
					if (childRun != null && childRun.getMixStrategy() != null && childRun.getMixStrategy().isRepeated()) {
						goldQuestion.addAll(existQuestions);
					}
					logger.debug("Recursive run: {} Remove already streamed questions {} s", run.getUuid(),
							(System.currentTimeMillis() - time) / 1000);

					time = System.currentTimeMillis();
					// The task data is built from the parent run's mix strategy and block size,
					// before any new child run exists.
					List<List<HitSubmissionDataItem>> hitsItems = createNewTaskData(run, taskDataItems, goldQuestion);
					logger.debug("Recursive run: {} Storing created hit submission data {} s", run.getUuid(),
							(System.currentTimeMillis() - time) / 1000);

					time = System.currentTimeMillis();
					// A first send creates the child run. Later sends reuse the existing child and
					// reopen its stream.
					if(childRunUUID == null) {
						childRun = createChildRun(run, count);
						logger.debug("Recursive run: {} Storing created run {}, {} s",
								run.getUuid(),
								childRun.getUuid(),
								(System.currentTimeMillis() - time) / 1000);
						} else {
						streamService.reOpenStream(childRun.getUuid());
						logger.debug("Recursive run: {} Update run streaming state {} s",
								run.getUuid(), (System.currentTimeMillis() - time) / 1000);
					}

					time = System.currentTimeMillis();
					// Source hits are marked advanced only after the new hits exist.
					// countReadyToSubmitTasks skips hits with this mark on later calls, and the
					// advance count is reset to zero.
					hitService.createHitsForRun(hitsItems, childRun);
					for (AwsHit hit : streamedHits) {
						hit.setAdvancedNextStep(AwsHit.PropagateStage.ADVANCED_NEXT_STEP);
						hit.setAdvancedNextStepCount(0);
					}
					logger.debug("Recursive run: {} Storing created submissions for run {}, {} s", run.getUuid(),
							childRun.getUuid(), (System.currentTimeMillis() - time) / 1000);

					sendNewBatchTaskAddedNotification(childRun);
				}
			}
		}
		// The result is null unless tasks were sent in this call.
		return childRun;
	}

	private Run createChildRun(Run run, Integer count) {
		// The child gets a clone of the parent's description rather than sharing the same
		// instance.
		RunDescription runDescription = run.getDescription().clone();
		CampaignMap current = null;
		// A campaign map is passed only for composite runs; otherwise null is passed.
		if (run.isComposite()) {
			current = run.getCampaignMap();
		}
		Run childRun = hitService.createRun(run.getCampaign(), current, runDescription, run.getMixStrategy(),
				run.getBonusStrategy(), run.isSandboxInd(), run.getTagsAsDelimitedString(), run.getCreatedBy(),
				run.getDueDate());
		run.setChildrenRunUUID(childRun.getUuid());
		// The pre-increment stores the parent count plus one. Example: a parent at 2 gives a child
		// at 3, which the threshold check compares on the next level.
		childRun.setRecursiveCount(++count);
		childRun.setParentRunUUID(run.getUuid());
		// The root uuid is inherited, so getGoldQuestionFromFile reads the same root run's items
		// at every level.
		childRun.setRootRunUUID(run.getRootRunUUID());
		childRun.setSource(run.getSource());

		// copy stream from parent run
		streamService.copyStream(run.getUuid(), childRun.getUuid(), null);
		sendCreateNewRunNotification(childRun);
		return childRun;
	}

	/**
	 * With active hits left, sending waits for a full batch. Example: if computeStreamingValue
	 * gives 10, at least 10 streamed hits are needed. With no active hits, any non-empty selection
	 * is sent.
	 */
	private boolean isReadyToSendTasks(Run run, Set<AwsHit> streamedHits, Set<AwsHit> activeHits, Set<HitSubmissionDataItem> items) {
		boolean result = false;
		if (!streamedHits.isEmpty() && !items.isEmpty()) {
			if (activeHits.isEmpty()) {
				// send is required, no active hits
				result = true;
			} else {
				// check for batch size
				int totalSubmission = run.getSubmissionSize();
				int batchSize  = run.getDescription().computeStreamingValue(totalSubmission);
				if (streamedHits.size() >= batchSize) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Sorts the hits of the run into active hits and hits to stream, and collects
	 * the data items to send again: all items of unsubmitted hits, and rejected
	 * (or, when forced and none are rejected, retracted) items of disposed hits.
	 */
	private void countReadyToSubmitTasks(Run run, Set<AwsHit> streamingHits, Set<AwsHit> activeHits, Set<HitSubmissionDataItem> items,
	boolean forceRecursive) {

		List<AwsHit> hits = hitService.getByRunId(run.getId());
		for (AwsHit hit : hits) {
			// Hits that are not ready to advance count as active, and they hold back sending in
			// isReadyToSendTasks.
			if (!hit.isReadyToAdvance(false)) {
				activeHits.add(hit);
				continue;
			}
			if (AwsHit.PropagateStage.ADVANCED_NEXT_STEP == hit.getAdvancedNextStep()) {
				continue;
			}

			if (hit.isSubmitted()) {
				// A submitted hit that is not disposed contributes nothing and is not streamed.
				if (hit.isDisposed()) {
					Set<Long> rejectedDataItemIds = hit.getRejectedQuestions();
					// When the run is forced and no items were rejected, the data items behind
					// retracted assignments are sent again instead.
					if (forceRecursive && rejectedDataItemIds.isEmpty()) {
						Set<AwsHitAssignment> retractedAssignments = getRetractedAssignments(hit);
						Set<Long> retractedDataItemIds = getRetractedDataItemIds(retractedAssignments);
						List<HitSubmissionDataItem> retractedItems = dataItemService.getByIds(retractedDataItemIds);
						items.addAll(retractedItems);
					} else {
						List<HitSubmissionDataItem> rejectedItems = dataItemService.getByIds(rejectedDataItemIds);
						items.addAll(rejectedItems);
					}
					streamingHits.add(hit);
				}
			} else {
				// For an unsubmitted hit, all of its data items are sent again.
				items.addAll(dataItemService.getByHitId(hit.getId()));
				streamingHits.add(hit);
			}
		}
	}

	private Set<AwsHitAssignment> getRetractedAssignments(AwsHit hit) {
		Set<AwsHitAssignment> assignments = hit.getAwsHitAssignments();
		Set<AwsHitAssignment> retractedAssignments = new HashSet<>(assignments.size());
		for (AwsHitAssignment awsHitAssignment : assignments) {
			if(awsHitAssignment.isRetracted()) {
				retractedAssignments.add(awsHitAssignment);
			}
		}
		return retractedAssignments;
	}

	private Set<Long> getRetractedDataItemIds(Iterable<AwsHitAssignment> retractedAssignments) {
		Set<Long> retractedDataItemIds = new HashSet<>();
		for (AwsHitAssignment retractedAssignment : retractedAssignments) {
			Set<Long> assignmentDataItemIds = getDataItemIds(retractedAssignment);
			retractedDataItemIds.addAll(assignmentDataItemIds);
		}
		return retractedDataItemIds;
	}

	private Set<Long> getDataItemIds(AwsHitAssignment retractedAssignment) {
		Set<Long> dataItemIds = new HashSet<>();
		for (AwsHitAssignmentAnswer answer : retractedAssignment.getAwsHitAssignmentAnswers()) {
			Long dataItemId = tryToGetDataItemId(answer);
			if(dataItemId != null) {
				dataItemIds.add(dataItemId);
			}
		}
		return dataItemIds;
	}

	private Long tryToGetDataItemId(AwsHitAssignmentAnswer answer) {
		String identifier = answer.getIdentifier();
		// Only all-digit identifiers are taken as data item ids, and others are skipped; a digit
		// string too large for a long makes Long.valueOf throw NumberFormatException.
		if (NumberUtils.isDigits(identifier)) {
			return Long.valueOf(identifier);
		}
		return null;
	}

	private Set<HitSubmissionDataItem> getGoldQuestionFromFile(Run run) {
		Set<HitSubmissionDataItem> result = new HashSet<>();
		// Without a campaign map, additional data is read for step 1.
		int step = 1;
		if (run.getCampaignMap() != null) {
			step = run.getCampaignMap().getStepIndex();
		}
		AdditionalDataDescr description = run.getDescription().getAddData(step);
		// A file id of -1 means no file is attached. When a file is attached, every data item of
		// the root run is treated as a gold item.
		if (description != null && description.getFileId() != -1) {
			Long runId = runService.getIdByUuid(run.getRootRunUUID());
			result.addAll(dataItemService.getByRunId(runId));
		}
		return result;
	}

	private List<List<HitSubmissionDataItem>> createNewTaskData(Run run, Set<HitSubmissionDataItem> items, List<HitSubmissionDataItem> goldItems) {
		QuestionMixStrategy mixStrategy = run.getMixStrategy();
		// A run without a mix strategy gets one with the run's block size and no gold items.
		if (mixStrategy == null) {
			// default strategy without gold items
			mixStrategy = new QuestionMixStrategy();
			mixStrategy.setBlockSize(run.getBlockSize());
			mixStrategy.setGoldItemSize(0);
		}

		return hitTemplateContentService.createBasedOnExistQuestions(items, goldItems, mixStrategy, run);
	}

	private void sendCreateNewRunNotification(Run childRun) {
		// Failures are logged and not rethrown, so a tracking error does not stop
		// processRecursiveCampaign.
		try {
			eventTrackingService.registerRunInfoEvent(childRun.getTitle(), "Recursion started", childRun);
		} catch (Exception e) {
			logger.error("Failed to create recursion started event for run {}", childRun.getUuid(), e);
		}
	}

	private void sendNewBatchTaskAddedNotification(Run childRun) {
		// This also runs after the new hits are created; a tracking failure is only logged.
		try {
			eventTrackingService.registerRunInfoEvent(childRun.getTitle(), "New task added", childRun);
		} catch (Exception e) {
			logger.error("Failed to create event for added new task #{}", childRun.getUuid(), e);
		}
	}
}
