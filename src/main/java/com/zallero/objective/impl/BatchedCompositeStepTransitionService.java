/*
 * Moves a composite campaign run's hits on to their next step, in batches. performTransition
 * rejects inactive business-process steps, collects the run's hits that may advance along with
 * their item ids, and groups them by current step. For each step, processCurrentStep decides
 * through readyToSendTasks whether to send. If so, it adds hits from linked runs, splits
 * everything into batches and hands each batch to the result processor. When a batch reaches a
 * machine target run, bot execution for that run is queued on the pool built in init, so it runs
 * on a pool thread rather than the caller's.
 */
package com.zallero.objective.impl;

import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StreamingSettings;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.service.machine.BotTaskProcessingService;
import com.dorsadex.service.properties.BotExecutionProperties;
import com.dorsadex.service.properties.WebHarvestProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so every call shares the one background executor below.
 */
@Service
public class BatchedCompositeStepTransitionService {

	private static final Logger logger = LoggerFactory.getLogger(BatchedCompositeStepTransitionService.class);

	@Autowired
	private IRunService runService;

	@Autowired
	private IHitService hitService;

	@Autowired
	private CompositeCampaignResultProcessorImpl processor;

	@Autowired
	private ICampaignService campaignService;

	@Autowired
	private IAwsHitQuestionService hitQuestionService;

	@Autowired
	private ITaskAssignmentService assignmentService;
	
	@Autowired
    private WebHarvestProperties webHarvestProperties;

	@Autowired
	private ICampaignMapService campaignMapService;

	@Autowired
	private BotTaskProcessingService botTaskProcessingService;

	@Autowired
	private BotExecutionProperties botExecutionProperties;

	/**
	 * Set only in init, so transitions must not start before the bean's post-construct phase has
	 * run.
	 */
	private ExecutorService stepTransitionBackgroundExecutor;

	@PostConstruct
	public void init() {
		// Core and maximum size are both the configured size, and the queue is unbounded, so extra
		// tasks wait in the queue instead of adding threads or being rejected.
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("step-transition-tasks-%d").build();
		int poolSize = botExecutionProperties.getStepTransitionPoolSize();
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 5, TimeUnit.SECONDS, queue, threadFactory);
        // Core threads also exit after 5 idle seconds, so an idle pool holds no threads and later
        // tasks create them again.
        executor.allowCoreThreadTimeOut(true);
		stepTransitionBackgroundExecutor = executor;
	}

	/**
	 * Runs in one transaction and throws IllegalStateException for an inactive step. A run without
	 * a map or rule is only logged. force bypasses the readiness check in processCurrentStep.
	 */
	@Transactional
	@PerformanceMetric("BatchedCompositeStepTransitionService.performTransition")
	public void performTransition(Long runId, boolean force, String username) {
		Run lastRun = runService.getById(runId);
		if (runService.isInactiveBusinessProcessStep(runId)) {
			logger.debug("Skipped transition of inactive BP step '{}'", lastRun.getUuid());
			throw new IllegalStateException("Transition attempt of inactive BP step " + lastRun.getUuid());
		}
		CampaignMap campaignMap = lastRun.getCampaignMap();
		if (campaignMap == null || campaignMap.getBusinessRule() == null) {
			Object[] logParams = {
					System.currentTimeMillis()," no CampaignMap ",
					lastRun.getTitle()
			};

			logger.debug("{}------------ FROM STEP {}  {} ----------------", logParams);
		} else {
				
				// Each hit that may advance, mapped to the item ids it carries.
				Map<StreamableAwsHitDto, Set<Long>> streamingHits = fillReadyToStreamHits(lastRun);
			
				Map<Long, Map<StreamableAwsHitDto, Set<Long>>> partitionByCurrentStep = partitionStreamingHitsByCurrentStepId(
						campaignMap, streamingHits);
				
				for (Long currentStepId : partitionByCurrentStep.keySet()) {
					Map<StreamableAwsHitDto, Set<Long>> streamingHitOnStep = partitionByCurrentStep.get(currentStepId);
					
					processCurrentStep(currentStepId, lastRun, streamingHitOnStep, username, force);
				}
			
				logger.info("Finished processing composite campaign for run {}", lastRun.getUuid());
		}
		
	}

	/**
	 * For streamed or sub-end maps, each hit is grouped under its own current step id, so one run
	 * can feed several steps. Otherwise all hits go under the map's own id. Example: hits A and B
	 * on step 7 and C on step 9 give {7:{A,B}, 9:{C}}.
	 */
	private Map<Long, Map<StreamableAwsHitDto, Set<Long>>> partitionStreamingHitsByCurrentStepId(CampaignMap campaignMap,
			Map<StreamableAwsHitDto, Set<Long>> streamingHits) {
		Map<Long, Map<StreamableAwsHitDto, Set<Long>>> result = new HashMap<>();
		if (campaignMap.isStreamedOrSubEnd()) {
			for (Map.Entry<StreamableAwsHitDto, Set<Long>> entry : streamingHits.entrySet()) {
				Map<StreamableAwsHitDto, Set<Long>> map = result.computeIfAbsent(entry.getKey().getCurrentStepId(),
						m -> new HashMap<>());
				map.put(entry.getKey(), entry.getValue());
			}
		} else {
			result.put(campaignMap.getId(), streamingHits);
		}
		return result;
	}

	/**
	 * Sends when forced, when the streaming rules say ready, or when all of the run's hits are
	 * completed. Because of short-circuiting, the completion query runs only when the first two
	 * are false.
	 */
	private void processCurrentStep(Long currentStepId, Run lastRun, Map<StreamableAwsHitDto, Set<Long>> streamingHits,
			String username, boolean force) {
		logger.info("Started processing composite campaign for run {}, step {}, force {}", lastRun.getUuid(),
				currentStepId, force);
		CampaignMap currentStep = campaignMapService.getById(currentStepId);
		
		Object[] logParams = {
				System.currentTimeMillis(),currentStep.getStepIndex(),
				lastRun.getTitle()
		};
		
		logger.debug("{}------------ FROM STEP {}  {} ----------------", logParams);
		
		BusinessRule rule = currentStep.getBusinessRule();
		
		// Checked before linked runs are merged in, so their hits do not count toward the
		// threshold.
		boolean readyToSendTasks = readyToSendTasks(lastRun, rule, streamingHits);

		if (force || readyToSendTasks || hitService.hasRunAllHitsCompleted(lastRun.getId())) {
			// Mutates the caller's map; an entry from a linked run replaces an equal key.
			addStreamingHitsFromLinkedRuns(lastRun, streamingHits);

			Iterable<List<Entry<StreamableAwsHitDto, Set<Long>>>> partition = partitionStreamingHitsToBatches(lastRun,
					streamingHits);

			// Each batch goes to the processor as the union of its hits and item ids. An item id
			// shared by two hits is passed once.
			for (List<Entry<StreamableAwsHitDto, Set<Long>>> batch : partition) {
				Set<StreamableAwsHitDto> allStreamingHits = new HashSet<>();
				Set<Long> taskDataItemIds = new HashSet<>();
				for (Entry<StreamableAwsHitDto, Set<Long>> hitEntry : batch) {
					allStreamingHits.add(hitEntry.getKey());
					taskDataItemIds.addAll(hitEntry.getValue());
				}
				StopWatch sw = StopWatch.createStarted();
				RecordStreamingResult transitionResults = processor.processCompositeCampaign(lastRun.getId(), currentStep.getId(),
						force, username, allStreamingHits, taskDataItemIds);
				Object[] logParams2 = new Object[] {
						taskDataItemIds.size(),
						lastRun.getUuid(),currentStepId,sw
				};
				// The count logged is distinct item ids, not hits.
				logger.info("Transition of {} records from run #{} and step {} took : {}", logParams2);
				
				Map<String, TargetStepStreamResults> index = transitionResults.getStreamingResultsIndex();
				// Each machine target run reached in this batch gets its own queued bot task. A
				// run reached by several batches is queued once per batch.
				for (Entry<String, TargetStepStreamResults> entry : index.entrySet()) {
					Run targetRun = entry.getValue().getTargetStep();
					if (targetRun.isMachine()) {
						Runnable backgroundTask = (() -> botTaskProcessingService.startExecutionOfBotTaskRecords(targetRun.getId()));
						this.stepTransitionBackgroundExecutor.execute(backgroundTask);
					}
				}
			}
		} else {
			logger.debug("Tasks from run #{} and step #{} are not ready to send", lastRun.getUuid(), currentStepId);
		}
	}

	/**
	 * The distinct item count only feeds the debug log. The decision uses the number of hits to
	 * stream, the run's active hit count and the rule's streaming flags.
	 */
	private boolean readyToSendTasks(Run lastRun, BusinessRule rule, Map<StreamableAwsHitDto, Set<Long>> streamingHits) {
		int streamingHitsCount = streamingHits.size();
		int taskDataItemCount = calculateStreamingItemsCount(streamingHits);
		boolean moderation = RuleContextFlagUtils.isModeration(rule);
		int activeHitsCount = hitService.getActiveHitCount(lastRun, moderation);
		if (logger.isDebugEnabled()) {
			Object[] logParams = { taskDataItemCount, activeHitsCount, streamingHitsCount };
			logger.debug("Questions: {}, active HITs: {}, to stream HITs: {}", logParams);
		}
		boolean noStreamingRule = RuleContextFlagUtils.isNoStreamingRule(rule);
		StreamingSettings streamingSettings = RuleContextFlagUtils.getRuleStreamingSettings(rule);
		
		return isReadyToSendTasks(lastRun, streamingHitsCount, activeHitsCount, noStreamingRule, streamingSettings);
	}

	private void addStreamingHitsFromLinkedRuns(Run lastRun, Map<StreamableAwsHitDto, Set<Long>> streamingHits) {
		List<Run> runs = getLinkedRuns(lastRun);
		for (Run currentRun : runs) {
			// lastRun is skipped because its hits are already in the map.
			if (!currentRun.equals(lastRun)) {
				Map<StreamableAwsHitDto, Set<Long>> currentStreamingHits = fillReadyToStreamHits(currentRun);
				logger.debug("Added {} records from linked run #{}", currentStreamingHits.size(), currentRun.getUuid());
				streamingHits.putAll(currentStreamingHits);
			}
		}
	}

	/**
	 * NEW_WORKFLOW campaigns are split into chunks of the configured batch size, which Guava
	 * requires to be positive: 250 entries with size 100 give 100, 100 and 50. Other campaigns
	 * send all entries as one batch. The partition is a lazy view over the entry set, so the map
	 * must not change while batches are iterated.
	 */
	private Iterable<List<Entry<StreamableAwsHitDto, Set<Long>>>> partitionStreamingHitsToBatches(Run lastRun,
			Map<StreamableAwsHitDto, Set<Long>> streamingHits) {
		boolean newWorkflow = CompositeCampaignVersion.NEW_WORKFLOW == lastRun.getCampaign()
				.getCompositeCampaignVersion();
		Iterable<List<Entry<StreamableAwsHitDto, Set<Long>>>> res;
		if (newWorkflow) {
			res = Iterables.partition(streamingHits.entrySet(), webHarvestProperties.getBatchSize());
		} else {
			List<Entry<StreamableAwsHitDto, Set<Long>>> allHitEntries = Lists.newArrayList(streamingHits.entrySet());
			List<List<Entry<StreamableAwsHitDto, Set<Long>>>> resList = Lists.newArrayList();
			resList.add(allHitEntries);
			res = resList;
		}
		return res;
	}

	/**
	 * Size of the union of all item id sets. Example: {h1:{1,2}, h2:{2,3}} gives 3.
	 */
	private int calculateStreamingItemsCount(Map<StreamableAwsHitDto, Set<Long>> streamingHits) {
		Set<Long> streamingItems = new HashSet<>();
		for (Entry<StreamableAwsHitDto, Set<Long>> entry : streamingHits.entrySet()) {
			streamingItems.addAll(entry.getValue());
		}
		return streamingItems.size();
	}

	/**
	 * Returns only lastRun for a workflow rule or an only-last-run rule. The
	 * only-last-snapshot-root flag overrides both and makes it use the campaign's linked runs.
	 */
	private List<Run> getLinkedRuns(Run lastRun) {
		CampaignMap current = lastRun.getCampaignMap();
		BusinessRule rule = current.getBusinessRule();
		boolean useOnlyLastRunData = false;
		boolean useOnlyLastSnapshotRootData = RuleContextFlagUtils.isOnlyLastSnapshotRootData(rule);
		if (!useOnlyLastSnapshotRootData) {
			useOnlyLastRunData = rule.getRuleType() == RuleTypeEnum.WORKFLOW_RULE
					|| RuleContextFlagUtils.isOnlyLastRunData(rule);
		}
		return (useOnlyLastRunData) ? Collections.singletonList(lastRun)
				: campaignService.getLinkedRuns(lastRun);
	}
	
	/**
	 * A run with submission size 0 is always ready. Otherwise having no hits to stream means not
	 * ready, and isHaveSmthToSend decides the rest.
	 */
	private boolean isReadyToSendTasks(Run run, int streamedHitsCount, int activeHitsCount, boolean noStreamingRule,
			StreamingSettings streamingSettings) {
		boolean logDebugEnabled = logger.isDebugEnabled();
		boolean result = false;
		if (run.getSubmissionSize() == 0) {
			if(logger.isDebugEnabled()) {
				logger.debug(" Run can be streamed: EMPTY");
			}
			result = true;
		} else if (streamedHitsCount > 0) {
			result = isHaveSmthToSend(run, streamedHitsCount, activeHitsCount, noStreamingRule, streamingSettings,
					logDebugEnabled);
		}
		return result;
	}
	
	/**
	 * With no active hits left, any pending hits are sent. Otherwise the threshold is the whole
	 * submission size under a no-streaming rule, or the value the run description computes from
	 * the settings. Example: no-streaming, submission 50, 30 to stream, 10 active gives 30 < 50,
	 * so not ready.
	 */
	private boolean isHaveSmthToSend(Run run, int streamedHitsCount, int activeHitsCount, boolean noStreamingRule,
			StreamingSettings streamingSettings, boolean logDebugEnabled) {
		boolean result = false;
		if (activeHitsCount == 0) {
			if(logger.isDebugEnabled()) {
				logger.debug(" Run can be streamed: LAST STEP");
			}
			result = true;
		} else {
			int totalSubmission = run.getSubmissionSize();
			if(logger.isDebugEnabled() && streamingSettings != null) {
				logger.debug(" Applying rule streaming settings {} , {}", streamingSettings.getValue(),
						streamingSettings.getStreamingType());
			}
			int batchSize = (noStreamingRule) ? totalSubmission
					: run.getDescription().computeStreamingValue(totalSubmission, streamingSettings);
			logger.info(" Batch size: {}, to stream {} for run {}", batchSize,streamedHitsCount, run.getUuid());
			logger.debug(" NO_STREEMING_RULE: {}", noStreamingRule);
			if (streamedHitsCount >= batchSize) {
				if(logDebugEnabled) {
					logger.debug(" Run can be streamed BATCH");
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Loads the ready-to-proceed hits, then their question ids and ready-assignment flags in one
	 * call each, and keeps the hits that may advance. A submitted hit's items are its question
	 * ids, or its data item ids when it has no question ids. An unsubmitted hit keeps its data
	 * item id set as is.
	 */
	private Map<StreamableAwsHitDto, Set<Long>> fillReadyToStreamHits(Run currentRun) {
		BusinessRule rule = currentRun.getCampaignMap().getBusinessRule();
		boolean moderation = RuleContextFlagUtils.isModeration(rule);
		Map<Long, StreamableAwsHitDto> hits = hitService.getReadyToProceedHits(currentRun.getId(), moderation);
		Set<Long> hitIds = hits.keySet();
		// Batch load should be here
		Map<Long, Set<Long>> hitQuestionIdMap = hitQuestionService.getHitQuestionIds(hitIds);
		Map<Long, Boolean> hitsReadyToStreamAssignmentMap = assignmentService.getHitsIdsHavingReadyToStreamAssignments(hitIds);
		
		Map<StreamableAwsHitDto, Set<Long>> res = Maps.newHashMapWithExpectedSize(hits.size());
		for (StreamableAwsHitDto hit : hits.values()) {
			boolean hasReadyToStreamAssignment = hitsReadyToStreamAssignmentMap.get(hit.getId());
			boolean readyToAdvance = hit.isReadyToAdvance(moderation, hasReadyToStreamAssignment);
			if (!readyToAdvance) {
				continue;
			} else {
				// TreeSet keeps each submitted hit's item ids sorted.
				Set<Long> itemIds = new TreeSet<>();
				if (hit.isSubmitted()) {
					boolean hitCompleted = hit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE;
					boolean reviewing = hit.getProcessingStatus() == AwsHitProcessingStatusEnum.REVIEWING;
					// A submitted hit passes if it is DONE, is REVIEWING under moderation, or has
					// a ready-to-stream assignment. For example, a REVIEWING hit without
					// moderation and without such an assignment is skipped.
					if (!hitCompleted && (!reviewing || !moderation) && !hasReadyToStreamAssignment) {
						continue;
					} else {
						Set<Long> qIds = hitQuestionIdMap.get(hit.getId());
						if (CollectionUtils.isEmpty(qIds)) {
							itemIds.addAll(hit.getDataItemIds());
						} else {
							itemIds.addAll(qIds);
						}
						res.put(hit, itemIds);
					}
				} else {
					
					
					res.put(hit, hit.getDataItemIds());
				}
			}

		}
		return res;
	}

}
