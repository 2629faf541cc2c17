/*
 * Builds the statistics shown for task runs: a detailed TaskInfo for a single run, per-step
 * TaskInfo maps, a level-grouped flow and totals for a composite run and its child runs, and
 * AggregatedInfoDTO summaries attached to lists of root runs. Data comes from the injected run,
 * worker, activity-log, workforce, question and machine-config services. It is usually fetched in
 * bulk for all run ids or UUIDs first and then read per run from the returned maps. Money values
 * are BigDecimal figures computed from cost statistics. When statistics give nothing, a fallback
 * estimates payment from the question price, crowd fees and task count. Durations are whole
 * seconds, and time left comes from recent throughput, average time per assignment, or the default
 * assignment duration plus one day.
 */
package com.zallero.crowdcontrol.service.task;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.controller.task.composite.dto.AggregatedCompositeInfo;
import com.zallero.crowdcontrol.controller.task.composite.dto.CompositeTaskFlow;
import com.zallero.crowdcontrol.controller.task.composite.dto.CompositeTaskInfo;
import com.zallero.crowdcontrol.controller.task.composite.dto.FlowStep;
import com.zallero.crowdcontrol.service.task.exception.AutomationLevelException;
import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.crowdcontrol.task.dto.StepInfo;
import com.zallero.crowdcontrol.task.dto.TaskInfo;
import com.zallero.crowdcontrol.task.dto.TaskInfoMeasurePeriod;
import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.crowdcontrol.workflow.designer.service.IMxGraphServiceBP;
import com.zallero.objective.IAssignmentRetrievalService;
import com.zallero.requester.dto.AggregatedInfoDTO;
import com.zallero.requester.dto.RunCostStatisticsDTO;
import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.RunMeta;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationRecommendation;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.automation.AutomationLevel;
import com.zallero.requester.service.automation.util.AutomationRecommendationUtil;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerFeedbackService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean named "taskInfoService"; it holds only injected collaborators and constants,
 * so each result depends on the arguments, the services and the current time.
 */
@Service("taskInfoService")
public class TaskInfoService implements ITaskInfoService {

	private static final Logger logger = LoggerFactory.getLogger(TaskInfoService.class);
	//we expect all dates and times to be in UTC
	private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("UTC");
	//a number of seconds in one day
	private static final int EXPIRATION_PERIOD = 60 * 60 * 24;
	/**
	 * Six significant digits with HALF_UP, used when dividing cost by accepted assignments and
	 * multiplying by remaining ones; calculateTimeLeft instead uses its precision value, 6, as a
	 * decimal scale.
	 */
	private static final MathContext CALCULATION_PRECISION = new MathContext(6, RoundingMode.HALF_UP);

	@Autowired
	private IWorkerService workerService;

	@Autowired
	private IRunService runService;

	@Autowired
	private IWorkerActivityLogService workerActivityLogService;

	@Autowired
	protected IWorkforceService workforceService;

	@Autowired
	private IWorkerFeedbackService workerFeedbackService;

	/**
	 * Used only to load a draft run's main data file when counting records for a payment estimate.
	 */
	@Autowired
	private ITaskService compositeTaskService;

	@Autowired
	private IMxGraphServiceBP graphService;

	@Autowired
	private IQuestionService questionService;

	@Autowired
	private IMachineConfigService machineConfigService;

	@Autowired
	private IQuestionMixStrategyService questionMixStrategyService;

	@Autowired
	private ICampaignService campaignService;

	@Autowired
	private IQualificationService qualificationService;

	/**
	 * Supplies calculateLiability, which gives the fee stored for each crowd in the
	 * calculateTaskFee maps.
	 */
	@Autowired
	private IAssignmentRetrievalService assignmentRetrievalService;

	/**
	 * Builds the detailed view for one run, and the call order matters: fillBasicInfo sets block
	 * size, assignments per task and default duration, fillStatisticInfo sets remaining records,
	 * and calculateTasksForPeriod picks the throughput window, all of which calculateTimeLeft
	 * reads afterwards.
	 */
	@Override
	public TaskInfo prepareTaskInfo(Run run) {
		String runUUID = run.getUuid();
		TaskInfo taskInfo = new TaskInfo();

		fillBasicInfo(taskInfo, run);

		// Average time is rounded up to a whole number, e.g. 12.2 becomes 13.0; unlike
		// prepareStepsInfo, a result of 0 stays 0 here.
		taskInfo.setAverageTime(Math.ceil(workerService.getAverageTimeForRuns(runUUID)));
		Long returnedRunHits = runService.countReturnedHitsForRun(runUUID);
		taskInfo.setNumberOfReturnedTasks(returnedRunHits);

		fillStatisticInfo(taskInfo, run);

		calculateTasksForPeriod(run, taskInfo);

		calculateTimeLeft(taskInfo);

		/* idle time calculation */
		fillIdleTime(taskInfo, run);
		/* end idle time calculation */

		Run originalRun = runService.getByIdEager(run.getId(), ImmutableList.of("campaign"));
		// The original run is reloaded by id with the "campaign" association requested, rather
		// than taken from the argument.
		taskInfo.setOriginalRun(originalRun);

		// Workforce stays unset when none is linked to the run.
		Workforce workforce = workforceService.getByRunId(run.getId());
		if (workforce != null) {
			taskInfo.setWorkforce(workforce);
		}

		return taskInfo;
	}

	/**
	 * Builds the composite view of a root run: per-step info for every non-draft run in the list
	 * that RunUtils.getCopmositeRunWithDescendant returns, the process-graph data, aggregated
	 * totals and the level-grouped flow. Draft steps are left out of the map and the graph. They
	 * are still counted by prepareAggregatedCompositeInfo and prepareCompositeTaskFlow, which read
	 * the root and its children directly.
	 */
	@Override
	public CompositeTaskInfo prepareCompositeTaskInfo(Run run, GraphModelCache cache) {
		CompositeTaskInfo compositeTaskInfo = new CompositeTaskInfo();

		List<Run> runs = new ArrayList<>();

		List<Run> allRuns = RunUtils.getCopmositeRunWithDescendant(run);

		if (CollectionUtils.isNotEmpty(allRuns)) {
			for (Run descendantRun : allRuns) {
				if (!descendantRun.isDraft()) {
					runs.add(descendantRun);
				}
			}
		}

		Map<Long, TaskInfo> taskInfoMap = prepareStepsInfo(runs);

		// Graph nodes are matched to runs by campaign-map UUID, so the runs and their TaskInfo are
		// handed to the graph service together.
		Map<String, Run> campaignMapUUIDToRun = getCampaignMapToRun(runs);

		// Graph data is built only for a non-draft root; a draft gets no bpData, and its
		// aggregated info is flagged as draft below.
		if (!run.isDraft()) {
			String compositeStructureXml = campaignService.getCampaignStructure(run.getCampaign().getId()).getCompositeStructureXml();
			List<IElement> bpData = graphService.getBPDataForUI(compositeStructureXml, campaignMapUUIDToRun, taskInfoMap, cache);
			compositeTaskInfo.setBpData(bpData);
		}

		compositeTaskInfo.setTaskInfoMap(taskInfoMap);
		// Aggregated info is computed whether or not the root is a draft; only the draft flag
		// differs.
		AggregatedCompositeInfo aggregatedCompositeInfo = prepareAggregatedCompositeInfo(run);
		if (run.isDraft()) {
			aggregatedCompositeInfo.setDraft(true);
		}
		compositeTaskInfo.setAggregatedCompositeInfo(aggregatedCompositeInfo);

		CompositeTaskFlow compositeTaskFlow = prepareCompositeTaskFlow(run);
		compositeTaskInfo.setCompositeTaskFlow(compositeTaskFlow);

		return compositeTaskInfo;
	}

	/**
	 * Indexes runs by campaign-map UUID; when two runs share a campaign map, the later one in the
	 * list wins. Every run must have a campaign map here.
	 */
	private Map<String, Run> getCampaignMapToRun(List<Run> runs) {
		Map<String, Run> result = new HashMap<>();

		for (Run run : runs) {
			result.put(run.getCampaignMap().getUuid(), run);
		}

		return result;
	}

	/**
	 * Sums cost, workers and returned tasks over the root run and its direct children, and derives
	 * timeline, status, price per record and idle time. Statistics are fetched once for all ids. A
	 * step missing from the statistics map can still get a run-based payment estimate through
	 * calculateEstimatedPayment when its status is not completed.
	 */
	private AggregatedCompositeInfo prepareAggregatedCompositeInfo(Run run) {
		AggregatedCompositeInfo aggregatedCompositeInfo = new AggregatedCompositeInfo();

		List<Run> runs = new ArrayList<>();
		runs.add(run);
		runs.addAll(run.getChildren());

		// Ids cover the root and its direct children only, unlike prepareStepsInfo, which uses the
		// composite id lists from RunUtils.
		Long[] runIds = RunUtils.getRunIDs(runs);
		Map<Long, RunCostStatisticsDTO> runStatisticsMap = runService.getRunsAdvancedCostStatistics(true, runIds);
		Map<String, Long> returnedStatistics = runService.countMultipleReturnedHitsForRun(runIds);

		BigDecimal totalEstimatedPayment = BigDecimal.ZERO;
		String lastCompletedTask = null;
		Date lastCompletedDate = null;
		String lastCompletedUUID = null;
		Long totalNumberOfReturnedTasks = 0L;
		
		Long totalWorkers = 0L;

		for (Run step : runs) {
			RunCostStatisticsDTO runStatistics = runStatisticsMap.get(step.getId());
			BigDecimal estimatedPayment = calculateEstimatedPayment(runStatistics, step);

			totalEstimatedPayment = totalEstimatedPayment.add(estimatedPayment);

			if (step.getWorkerCount() != null) {
				totalWorkers += step.getWorkerCount();
			}

			String runUUID = step.getUuid();
			Long numberOfReturnedTasks = returnedStatistics.get(runUUID);
			if (numberOfReturnedTasks != null) {
				totalNumberOfReturnedTasks += numberOfReturnedTasks;
			}

			Date endDate = step.getEndDate();
			// The last completed step is the one with the latest non-null end date. While no date
			// has been seen, the check accepts any step, so with no end dates at all the last step
			// supplies title and UUID and the date stays null. Example: end dates null, 10:00,
			// null, 09:00 select the second step.
			if (lastCompletedDate == null || (endDate != null && endDate.after(lastCompletedDate))) {
				lastCompletedDate = endDate;
				lastCompletedTask = step.getTitle();
				lastCompletedUUID = runUUID;
			}
		}

		String[] runUUIDs = RunUtils.getRunUUIDs(runs);
		// Spent time is fetched for all steps in one call, giving a single total rather than
		// per-step values.
		long effort = workerService.getSpentTimeForRuns(runUUIDs);

		aggregatedCompositeInfo.setTotalTimeSpent(effort);

		// Timeline is in seconds from the root run's start to the latest step end date, and 0 if
		// either is missing; e.g. start 10:00 and last end 12:30 give 9000.
		long totalTimeLine = 0;
		Date startDate = run.getStartDate();
		if (lastCompletedDate != null && startDate != null) {
			totalTimeLine = (lastCompletedDate.getTime() - startDate.getTime()) / 1000L;
		}

		aggregatedCompositeInfo.setTotalTimeLine(totalTimeLine);

		aggregatedCompositeInfo.setStatus(findCompositeStatus(run));

		aggregatedCompositeInfo.setLastCompletedTask(lastCompletedTask);
		aggregatedCompositeInfo.setLastCompletedUUID(lastCompletedUUID);

		aggregatedCompositeInfo.setEstimatedPayment(totalEstimatedPayment);

		aggregatedCompositeInfo.setTotalWorkerCount(totalWorkers);

		aggregatedCompositeInfo.setTotalNumberOfReturnedTasks(totalNumberOfReturnedTasks);

		// Price per record divides the summed cost of all steps by the root run's processed record
		// count, so it is set only when the root run has statistics.
		RunCostStatisticsDTO rootRunStatistics = runStatisticsMap.get(run.getId());
		if (rootRunStatistics != null) {
			BigDecimal totalCost = calculateTotalCost(runs, runStatisticsMap);
			BigDecimal pricePerRecord = calculatePricePerRecord(rootRunStatistics.getCountProcessedRecords(), totalCost);
			aggregatedCompositeInfo.setPricePerRecord(pricePerRecord);
		}

		/* idle time calculation */
		if (!run.isDraft()){
			// Idle time uses the first entry of the latest-activity map: its date, plus the start
			// date of the step with that UUID. With no activity, or a step without a start date,
			// the root start date is used instead, and calculateIdleTime counts from the start
			// only when no activity date exists.
			Map<String, Date> latestCompletedMap = workerActivityLogService.getLatestActivityDateForRuns(runUUIDs);

			Date latestCompleted = null;
			Date latestStartDate = null;
			if (!latestCompletedMap.isEmpty()) {
				String latestRunUUID = latestCompletedMap.keySet().iterator().next();
				Run latestRun = RunUtils.getRunWithUUID(runs, latestRunUUID);
				latestCompleted = latestCompletedMap.get(latestRunUUID);
				latestStartDate = latestRun.getStartDate();
			}

			if (latestStartDate == null) {
				latestStartDate = startDate;
			}

			long idleTime = calculateIdleTime(latestStartDate, latestCompleted);
			aggregatedCompositeInfo.setIdleTime(idleTime);
			/* end idle time calculation */
		}

		return aggregatedCompositeInfo;
	}

	/**
	 * Builds a TaskInfo for each given run, keyed by run id in list order. Bulk statistics are
	 * fetched once up front for the ids and UUIDs that RunUtils collects from the list, although
	 * fillStepInfo still queries the workforce separately for each run. A null or empty list
	 * yields an empty map.
	 */
	public LinkedHashMap<Long, TaskInfo> prepareStepsInfo(List<Run> runs) {
		LinkedHashMap<Long, TaskInfo> taskInfoMap = new LinkedHashMap<>();

		if (CollectionUtils.isNotEmpty(runs)) {
			Long[] runIds = RunUtils.getCompositeRunIDs(runs);
			String[] runUUIDs = RunUtils.getCompositeRunUUIDs(runs);

			Map<Long, RunCostStatisticsDTO> runStatisticsMap = runService.getRunsAdvancedCostStatistics(true, runIds);
			Map<String, Long> returnedStatistics = runService.countMultipleReturnedHitsForRun(runIds);
			Map<String, Date> latestCompletedDates = workerActivityLogService.getLatestActivityDatesForRuns(runUUIDs);
			Map<Long, List<String>> driverIdMap = workforceService.getDriverIdsForRuns(RunUtils.getCompositeRunIDs(runs));
			Map<String, Double> averageTimeForRuns = workerService.getAverageTimeForEachRun(runUUIDs);
			Map<String, Long> spentTimeForRuns = workerService.getSpentTimeForMultipleRuns(runUUIDs);

			for (Run run : runs) {
				String runUUID = run.getUuid();
				TaskInfo taskInfo = new TaskInfo();
				fillBasicInfo(taskInfo, run);

				RunCostStatisticsDTO runStatistics = runStatisticsMap.get(run.getId());
				fillStepInfo(taskInfo, run, runStatistics);

				List<String> driverIds = driverIdMap.get(run.getId());
				if (CollectionUtils.isNotEmpty(driverIds)) {
					// Driver ids are stored as a JSON array string, e.g. ["a","b"]; runs with none
					// keep the field unset.
					taskInfo.setDriverIds(GsonUtils.GSON.toJson(driverIds));
				}

				Long spentTime = spentTimeForRuns.get(runUUID);
				if (spentTime != null) {
					taskInfo.setSpentTime(spentTime);
				}

				// Timeline in seconds between the run's start and end, and 0 while either is
				// missing.
				long timeLine = 0L;
				Date endDate = run.getEndDate();
				Date startDate = run.getStartDate();
				if (startDate != null && endDate != null) {
					timeLine = (endDate.getTime() - startDate.getTime()) / 1000L;
				}
				taskInfo.setTimeLine(timeLine);

				Date latestActivityDate = latestCompletedDates.get(runUUID);
				taskInfo.setLatestCompleted(latestActivityDate);

				Double averageTime = averageTimeForRuns.get(runUUID);

				// Average time is rounded up and never reported below 1, so 0.0 becomes 1.0 and
				// 4.2 becomes 5.0; calculateEstimatedTime below receives the unrounded value.
				if (averageTime != null) {
					double roundedAverageTime = Math.ceil(averageTime);
					taskInfo.setAverageTime(roundedAverageTime == 0 ? 1.0 : roundedAverageTime);
				}

				Question question = run.getQuestion();

				// With statistics, every figure comes from the bulk maps. Without them, only runs
				// with a question get fillStatisticInfo, which queries statistics for that single
				// run, plus a payment estimate from question price and crowd fees. Runs with
				// neither keep only basic and step info.
				if (runStatistics != null) {
					taskInfo.setEstimatedPayment(calculateEstimatedPayment(runStatistics, run));

					taskInfo.setNumberOfReturnedTasks(returnedStatistics.get(runUUID));

					Long processedRecordsCount = runStatistics.getCountProcessedRecords();
					if (processedRecordsCount != null) {
						taskInfo.setProcessedRecordCount(processedRecordsCount);

						BigDecimal pricePerRecord = calculatePricePerRecord(processedRecordsCount, runStatistics.getTotalCost());
						taskInfo.setPricePerRecord(pricePerRecord);
					}
					taskInfo.setReward(runStatistics.getReward());

					/* calculate idle time */
					taskInfo.setIdleTime(calculateIdleTime(run.getStartDate(), latestActivityDate));
					/* end calculating idle time */

					BigDecimal avgPayRatePerHour = calculateAveragePayRatePerHour(runStatistics.getTotalCost(), taskInfo.getSpentTime());
					taskInfo.setAveragePayRatePerHour(avgPayRatePerHour);

					// A missing question passes 0 as the default duration, so without an average
					// time the estimate is just the one-day allowance from
					// calculateDefaultEstimatedTime.
					long estimatedTimeLeft = calculateEstimatedTime(averageTime, runStatistics, question != null ? question.getAssignmentDuration() : 0L);
					taskInfo.setEstimatedTimeLeft(estimatedTimeLeft);
				} else if (question != null) {
					fillStatisticInfo(taskInfo, run);
					// Remaining assignments here come from remaining records, block size and max
					// assignments rather than from statistics, e.g. 7 records, block size 3 and 2
					// assignments give 6.
					BigDecimal remainingAssignment = getRemainingAssignment(taskInfo.getRemainingRecords(),question.getMaxAssignments(), question.getBlockSize());
					long estimatedTimeLeft = calculateDefaultEstimatedTime(question.getAssignmentDuration(), remainingAssignment.longValue());
					taskInfo.setEstimatedTimeLeft(estimatedTimeLeft);

					// Overwrites the payment that fillStatisticInfo set with the run-based
					// estimate, whatever the run status.
					taskInfo.setEstimatedPayment(calculateEstimatedPaymentByRun(run));
				}

				taskInfo.setRunType(run.getExecutingType());

				fillAutomationRecommendationInfo(run, taskInfo);

				taskInfoMap.put(run.getId(), taskInfo);
			}
		}

		return taskInfoMap;
	}

	/**
	 * Only runs with automation type NONE whose active campaign is human get a level and risk; the
	 * run needs a description and an active campaign.
	 */
	private void fillAutomationRecommendationInfo(Run run, TaskInfo taskInfo) {
		Campaign activeCampaign = run.getActiveCampaign();
		if (run.getDescription().getAutomationType() == RunAutomationType.NONE && activeCampaign.isHuman()) {
			AutomationConfig automationConfig = activeCampaign.getAutomationConfig();
			if (Objects.nonNull(automationConfig)) {
				fillRecommendationInfo(taskInfo, automationConfig);
			}
		}
	}

	/**
	 * Level and risk are set only when the config holds a recommendation, but
	 * AutomationRecommendationUtil computes the level from the whole config.
	 */
	private void fillRecommendationInfo(TaskInfo taskInfo, AutomationConfig automationConfig) {
		AutomationRecommendation automationRecommendation = automationConfig.getAutomationRecommendation();
		if (automationRecommendation != null) {
			AutomationLevel automationLevel = AutomationRecommendationUtil.calculateAutomationLevel(automationConfig);
			taskInfo.setAutomationLevel(automationLevel.getLevelName());
			taskInfo.setAutomationRisk(automationLevel.getRiskName());
		}
	}

	/**
	 * Copies run fields into StepInfo. Creation date comes from the machine config for machine
	 * runs and from the campaign otherwise, and spent is the statistics total cost, left unset
	 * without statistics.
	 */
	private void fillStepInfo(StepInfo stepInfo, Run run, RunCostStatisticsDTO runStatistics) {
		stepInfo.setOriginalRun(run);
		stepInfo.setCompletedSubmissions(run.getCompetedSubmissions());
		stepInfo.setSubmissionSize(run.getSubmissionSize());
		stepInfo.setStartDate(run.getStartDate());
		stepInfo.setRootRunUUID(run.getRootRunUUID());

		Date creationDate;
		if (run.isMachine()) {
			creationDate = run.getMachineConfig().getCreationDate();
		} else {
			creationDate = run.getCampaign().getCreatioDate();
		}
		stepInfo.setCreationDate(creationDate);

		stepInfo.setWorkerCount(run.getWorkerCount());
		stepInfo.setRunUUID(run.getUuid());
		stepInfo.setRunId(run.getId());
		stepInfo.setTags(run.getTags());
		stepInfo.setTitle(run.getTitle());
		stepInfo.setEndDate(run.getEndDate());

		User author = run.getCreatedBy();
		if (author != null) {
			stepInfo.setAuthor(author.getScreenName());
		}

		if (runStatistics != null) {
			stepInfo.setSpent(runStatistics.getTotalCost());
		}

		Workforce workforce = workforceService.getByRunId(run.getId());
		if (workforce != null) {
			stepInfo.setWorkforce(workforce);
		}
	}

	/**
	 * Groups the root run and its direct children by run level, filling the flowLevels map of the
	 * new CompositeTaskFlow in place. Steps whose campaign map marks an end position are skipped;
	 * steps without a campaign map are kept.
	 */
	protected CompositeTaskFlow prepareCompositeTaskFlow(Run rootRun) {
		CompositeTaskFlow compositeTaskFlow = new CompositeTaskFlow();

		List<Run> steps = new ArrayList<>();
		steps.add(rootRun);
		steps.addAll(rootRun.getChildren());

		// License UUIDs and driver ids are fetched once for the ids that
		// RunUtils.getCompositeHumanRunIDs returns; steps absent from those maps get null lists.
		Long[] runIDs = RunUtils.getCompositeHumanRunIDs(rootRun);
		Map<Long, List<String>> licenseUUIDMap = workforceService.getLicenseUUIDsForRuns(runIDs);
		Map<Long, List<String>> driverIDMap = workforceService.getDriverIdsForRuns(runIDs);

		Map<Integer, List<FlowStep>> flowLevels = compositeTaskFlow.getFlowLevels();

		for (Run step : steps) {
			CampaignMap campaignMap = step.getCampaignMap();
			if (campaignMap == null || !campaignMap.getStepPosition().isEnd()) {
				FlowStep flowStep = new FlowStep();

				Integer level = step.getLevel();
				// Each level gets its list on first use, and steps keep the order of steps, root
				// first.
				List<FlowStep> flowSteps = flowLevels.computeIfAbsent(level, k -> {
					return new ArrayList<>();
				});
				flowSteps.add(flowStep);

				Long stepId = step.getId();

				flowStep.setUuid(step.getUuid());
				flowStep.setLevel(level);
				flowStep.setTitle(step.getTitle());
				flowStep.setActive(step.isActive());
				// Progress is a whole percentage truncated toward zero, e.g. 3 of 8 submissions
				// gives 37.
				flowStep.setProgressPercent((int) (100.0 * step.getCompetedSubmissions() / step.getSubmissionSize()));
				flowStep.setLicenseUUIDs(licenseUUIDMap.get(stepId));
				flowStep.setDriverIds(driverIDMap.get(stepId));

				// Composite-task steps get no use-case icon. Other steps take it from the machine
				// work setting, from the question's work setting for human tasks, or from the
				// campaign's composite work setting, and keep null when that setting is absent.
				if (!step.isCompositeTask()) {
					Long iconId = null;
					if (step.isMachine()) {
						MachineConfig machineConfig = machineConfigService.getByUUID(step.getMachineConfig().getUuid(), "machineWorkSetting");
						MachineWorkSetting machineWorkSetting = machineConfig.getMachineWorkSetting();
						if (machineWorkSetting != null) {
							iconId = machineWorkSetting.getIconId();
						}
						flowStep.setMachine(true);
					} else if (step.isHumanTask()) {
						Question question = questionService.getById(campaignMap.getCampaign().getQuestion().getId(), "workSetting");
						WorkSetting workSetting = question.getWorkSetting();
						if (workSetting != null) {
							iconId = workSetting.getIconId();
						}
					} else {
						CompositeWorkSetting workSetting = campaignMap.getCampaign().getCompositeWorkSetting();
						if (workSetting != null) {
							iconId = workSetting.getIconId();
						}
					}
					flowStep.setUsecaseId(iconId);
				}
			}
		}

		return compositeTaskFlow;
	}

	/**
	 * Attaches an AggregatedInfoDTO to each root run. Cost statistics, record counts, unread
	 * feedback for the user, worker counts, average times and authors are fetched once across
	 * every root and descendant, then read per root. fillProcessedCount is passed straight to the
	 * statistics query. The DTO is set on the run first because fillSubmissionInfo and
	 * fillAutomationRecommendationsInfo read it back from the run.
	 */
	@Override
	public void fillAggregatedCompositeTaskInfo(List<Run> rootRuns, final Long userId, boolean fillProcessedCount) {
		String[] runUUIDs = RunUtils.getCompositeRunUUIDs(rootRuns);
		Long[] runIds = RunUtils.getCompositeRunIDs(rootRuns);
		final Map<Long, RunCostStatisticsDTO> runStatisticsMap = runService.getRunsAdvancedCostStatistics(fillProcessedCount, runIds);

		Map<String, Long> recordsCountMap = runService.getTotalRecordsCount(runUUIDs);

		Map<String, Integer> unreadFeedbackMap = workerFeedbackService.countUnreadUserFeedbackForRuns(userId, runUUIDs);

		String[] rootRunUUIDs = RunUtils.getRunUUIDs(rootRuns);
		Map<String, Long> workerCountMap = workerService.countWorkersForCompositeRuns(rootRunUUIDs);

		Map<String, Double> averageTimeForRuns = workerService.getAverageTimeForEachRun(runUUIDs);
		Map<String, String> authors = runService.getAuthors(runUUIDs);

		for (Run rootRun : rootRuns) {
			AggregatedInfoDTO aggregatedInfo = new AggregatedInfoDTO();
			rootRun.setAggregatedInfo(aggregatedInfo);

			String author = authors.get(rootRun.getUuid());
			aggregatedInfo.setAuthor(author);

			List<Run> steps = new ArrayList<>();
			steps.add(rootRun);
			steps.addAll(rootRun.getChildren());

			Run latestStep = RunUtils.getLatestStep(steps);
			aggregatedInfo.setLatestStepId(latestStep.getId());

			Run finalStep = RunUtils.getFinalStep(steps);
			if (finalStep != null) {
				aggregatedInfo.setFinalStepId(finalStep.getId());
			}

			// End date comes from the step that RunUtils reports as the latest completed;
			// finalStepId stays unset when no final step is found.
			Run latestCompletedStep = RunUtils.getLatestCompletedStep(steps);
			aggregatedInfo.setEndDate(latestCompletedStep.getEndDate());

			List<Run> allSteps = new ArrayList<>();
			allSteps.addAll(rootRun.getChildren());
			allSteps.add(rootRun);

			String[] stepUUIDs = RunUtils.getRunUUIDs(allSteps);

			int unreadFeedbcakCount = countUnreadFeedbacks(unreadFeedbackMap, stepUUIDs);
			aggregatedInfo.setUnreadFeedbackCount(unreadFeedbcakCount);

			BigDecimal totalSpent = calculateTotalCost(allSteps, runStatisticsMap);

			boolean hasProcessingIssues = false;
			int expiredTaskCount = 0;
			Date earliestExpirationDate = null;
			long totalEstimatedTime = 0;
			if (CollectionUtils.isNotEmpty(allSteps)) {
				for (Run step : allSteps) {
					hasProcessingIssues = hasProcessingIssues || step.isHasProcessingIssues();
					expiredTaskCount += step.getExpiredTasksCount();
					Date expirationDate = step.getExpirationDate();
					// Keeps the earliest non-null expiration date among the steps; a null date
					// never replaces one already found, and the result stays null if no step has
					// one.
					if (earliestExpirationDate == null || (expirationDate != null && expirationDate.before(earliestExpirationDate))) {
						earliestExpirationDate = expirationDate;
					}

					String stepUUID = step.getUuid();
					Double averageTime = averageTimeForRuns.get(stepUUID);
					Question question = step.getQuestion();
					// Per-step estimates are summed into one total. A step without statistics
					// counts as zero remaining assignments, but it still adds the one-day
					// allowance when it has no average time.
					long estimatedTimeLeft = calculateEstimatedTime(averageTime, runStatisticsMap.get(step.getId()), question != null ? question.getAssignmentDuration() : 0L);
					totalEstimatedTime += estimatedTimeLeft;
				}
			}

			// Marks the root as expiring soon when RunUtils.expiresIn reports the earliest date
			// falls within EXPIRATION_PERIOD seconds.
			if (RunUtils.expiresIn(EXPIRATION_PERIOD, earliestExpirationDate)) {
				aggregatedInfo.setExpiredSoon(true);
			}

			// Estimated completion is now plus the summed seconds, and stays unset when the sum is
			// zero.
			if (totalEstimatedTime != 0) {
				Date completionDate = calculateCompletionDate(totalEstimatedTime);
				aggregatedInfo.setEstimatedCompletion(completionDate);
			}

			aggregatedInfo.setExpirationDate(earliestExpirationDate);
			aggregatedInfo.setExpiredTaskCount(expiredTaskCount);

			aggregatedInfo.setStatus(findCompositeStatus(rootRun));

			aggregatedInfo.setHasProcessingIssues(hasProcessingIssues);

			long totalWorkers = 0;

			// Worker count is the value stored for the root UUID, or 0 when it is absent.
			Long workerCount = workerCountMap.get(rootRun.getUuid());
			if (workerCount != null) {
				totalWorkers = workerCount;
			}

			aggregatedInfo.setTotalWorkers(totalWorkers);

			aggregatedInfo.setStartDate(rootRun.getStartDate());
			aggregatedInfo.setTotalSpent(totalSpent);

			// The record count is narrowed to int with intValue.
			Long recordsCount = recordsCountMap.get(rootRun.getUuid());
			if (recordsCount != null) {
				aggregatedInfo.setTotalRecordsCount(recordsCount.intValue());
			}

			fillSubmissionInfo(rootRun);
			fillAutomationRecommendationsInfo(rootRun);
		}
	}

	/**
	 * Averages the automation level over the root campaign's human campaigns that CampaignUtils
	 * reports as not automated and that carry a recommendation. Configs are gathered into a Set,
	 * so equal configs count once, and nothing is set when none qualify.
	 */
	private void fillAutomationRecommendationsInfo(Run rootRun) {
		Set<Campaign> humanCampaigns = CampaignUtils.getNotAutomatedHumanCampaigns(rootRun.getCampaign());

		Set<AutomationConfig> automationRecommendations = humanCampaigns.stream()
				.filter(campaign -> Objects.nonNull(campaign.getAutomationConfig()))
				.filter(campaign -> Objects.nonNull(campaign.getAutomationConfig().getAutomationRecommendation()))
				.map(Campaign::getAutomationConfig)
				.collect(Collectors.toSet());

		if (!automationRecommendations.isEmpty()) {
			AutomationLevel avgLevel = calculateAvgF1Score(automationRecommendations);

			AggregatedInfoDTO aggregatedInfo = rootRun.getAggregatedInfo();
			aggregatedInfo.setAvgAutomationLevel(avgLevel.getLevelName());
			aggregatedInfo.setAvgAutomationRisk(avgLevel.getRiskName());
		}
	}

	/**
	 * Rounds the mean level to the nearest whole number: 2 maps to MEDIUM, 3 to HIGN and anything
	 * else to LOW, e.g. levels 2 and 3 average 2.5 and round to 3. An empty set raises
	 * AutomationLevelException; the caller in this class checks isEmpty first.
	 */
	private AutomationLevel calculateAvgF1Score(Set<AutomationConfig> automationConfigs) {
		float levelSum = 0;
		int stepCount = 0;
		for (AutomationConfig automationConfig : automationConfigs) {
			levelSum += AutomationRecommendationUtil.calculateAutomationLevel(automationConfig).getLevel();
			stepCount++;
		}

		if (stepCount == 0) {
			throw new AutomationLevelException(String.format("Can't calculate automation level: step count is %d", stepCount));
		}

		switch (Math.round(levelSum / stepCount)) {
			case 2:
				return AutomationLevel.MEDIUM;
			case 3:
				return AutomationLevel.HIGN;
			case 1:
			default:
				return AutomationLevel.LOW;
		}
	}

	/**
	 * Adds timeLeft seconds to the current UTC time and returns null for 0. The value is cast to
	 * int, so amounts beyond Integer.MAX_VALUE seconds wrap around.
	 */
	@Override
	public Date calculateCompletionDate(long timeLeft) {
		if (timeLeft != 0) {
			Calendar estimatedCompletion = Calendar.getInstance(DEFAULT_TIMEZONE);
			estimatedCompletion.add(Calendar.SECOND, (int) timeLeft);
			return estimatedCompletion.getTime();
		}
		return null;
	}

	/**
	 * Sums the total cost of the given runs from the statistics map, skipping runs without
	 * statistics or cost; a null or empty list gives 0.
	 */
	private BigDecimal calculateTotalCost(List<Run> runs, final Map<Long, ? extends RunStatisticDTO> runStatisticsMap) {
		BigDecimal totalSpent = new BigDecimal(0);
		if (CollectionUtils.isNotEmpty(runs)) {
			for (Run step : runs) {
				RunStatisticDTO statisticDTO = runStatisticsMap.get(step.getId());
				if (statisticDTO != null) {
					BigDecimal totalCost = statisticDTO.getTotalCost();
					if (totalCost != null) {
						totalSpent = totalSpent.add(totalCost);
					}
				}
			}
		}
		return totalSpent;
	}

	/**
	 * Returns DRAFT if the root run is a draft.
	 * Returns PROCESSING if there is at least one step in processing state.
	 * Returns PAUSE if there is no processing stage and there is at least one paused state.
	 * Returns COMPLETED otherwise.
	 */
	private RunStatusEnum findCompositeStatus(Run rootRun) {
		if (rootRun.isDraft()) {
			return RunStatusEnum.DRAFT;
		}

		List<Run> allSteps = new ArrayList<>();
		allSteps.addAll(rootRun.getChildren());
		allSteps.add(rootRun);

		boolean completed = true;

		for (Run step : allSteps) {
			RunStatusEnum stepStatus = step.getStatus();

			// A step counts as processing only when its status is neither inactive nor paused, and
			// the first such step ends the scan. A paused status, active or inactive, makes the
			// result PAUSE unless a processing step follows; the root is checked last.
			if (!RunStatusEnum.INACTIVE_STATUSES.contains(stepStatus)) {
				if (RunStatusEnum.PAUSE_STATUSES.contains(stepStatus)) {
					completed = false;
				} else {
					return RunStatusEnum.PROCESSING;
				}
			} else if (RunStatusEnum.PAUSE_STATUSES.contains(stepStatus)) {
				completed = false;
			}
		}

		return completed ? RunStatusEnum.COMPLETED : RunStatusEnum.PAUSE;
	}

	/**
	 * Sums submission size and completed submissions over the run and its children, and writes
	 * them into the AggregatedInfoDTO already set on the run.
	 */
	private void fillSubmissionInfo(Run run) {
		List<Run> childRuns = run.getChildren();
		int totalSubmissionSize = run.getSubmissionSize();
		int totalCompletedSubmissions = run.getCompetedSubmissions();

		if (childRuns != null) {
			for (Run childRun : childRuns) {
				totalSubmissionSize += childRun.getSubmissionSize();
				totalCompletedSubmissions += childRun.getCompetedSubmissions();
			}
		}

		AggregatedInfoDTO aggregatedInfoDTO = run.getAggregatedInfo();
		aggregatedInfoDTO.setTotalCompletedSubmissions(totalCompletedSubmissions);
		aggregatedInfoDTO.setTotalSubmissionSize(totalSubmissionSize);
	}

	/**
	 * Fills use-case name and category from the question's work setting for HUMAN runs and from
	 * the machine work setting for MACHINE runs; other executing types leave them null. Only HUMAN
	 * runs get allowed countries, default assignment duration and assignments per task, which
	 * calculateTimeLeft later reads.
	 */
	private void fillBasicInfo(TaskInfo taskInfo, Run run) {
		String usecaseName = null;
		String usecaseCategoryName = null;

		ExecutingTypeEnum executingType = run.getExecutingType();
		switch (executingType) {
			case HUMAN: {
				// Loads the question with work setting and restricted countries requested; this
				// branch expects a work setting to exist.
				Question question = questionService.getById(run.getQuestion().getId(), "workSetting", "restrictedCountries");
				WorkSetting useCase = question.getWorkSetting();
				usecaseName = useCase.getName();
				usecaseCategoryName = useCase.getCategoryName();

				taskInfo.setAllowedCountries(retrieveAllowedCountries(question));
				taskInfo.setDefaultAssignmentDuration(question.getAssignmentDuration());
				taskInfo.setAssignmentsPerTask(question.getMaxAssignments());
				taskInfo.setBlockSize(run.getBlockSize());
				break;
			}
			case MACHINE: {
				MachineConfig machineConfig = machineConfigService.getByUUID(run.getMachineConfig().getUuid(), "machineWorkSetting");
				MachineWorkSetting machineUseCase = machineConfig.getMachineWorkSetting();
				if (machineUseCase != null) {
					usecaseName = machineUseCase.getName();
					usecaseCategoryName = machineUseCase.getCategoryName();
				}
				break;
			}
		}

		taskInfo.setDraft(run.isDraft());
		taskInfo.setWorkerCount(run.getWorkerCount());
		taskInfo.setUseCase(usecaseName);
		taskInfo.setCategory(usecaseCategoryName);
		taskInfo.setStatus(run.getStatus());
		taskInfo.setRunUUID(run.getUuid());
		taskInfo.setRecordCount(run.getRecordCount());
		// Block size is copied again only when set, so a null run value keeps whatever TaskInfo
		// already holds.
		if (run.getBlockSize() != null) {
			taskInfo.setBlockSize(run.getBlockSize());
		}
	}

	/**
	 * Loads spent time and per-run statistics for one run and fills counts, reward, pay rate,
	 * price per record, remaining records and payment estimate; the statistics object is expected
	 * to be non-null.
	 */
	private void fillStatisticInfo(TaskInfo taskInfo, Run run) {
		String runUUID = run.getUuid();

		long effort = workerService.getSpentTimeForRuns(runUUID);
		taskInfo.setSpentTime(effort);

		long timeLine = 0;
		Date endDate = run.getEndDate();
		Date startDate = run.getStartDate();
		if (startDate != null && endDate != null) {
			timeLine = (endDate.getTime() - startDate.getTime()) / 1000L;
		}
		taskInfo.setTimeLine(timeLine);

		RunCostStatisticsDTO runStatistics = runService.getRunAdvancedStatistic(runUUID);

		// Qualification runs report every record as a gold record; other runs report the gold
		// count from statistics.
		if (RunTypeEnum.QUALIFICATION == run.getRunType()) {
			taskInfo.setGoldRecordCount(runStatistics.getCountTotalRecords());
		} else {
			taskInfo.setGoldRecordCount(runStatistics.getCountGoldRecords());
		}

		taskInfo.setProcessedRecordCount(runStatistics.getCountProcessedRecords());
		taskInfo.setReward(runStatistics.getReward());

		BigDecimal averagePayRatePerHour = calculateAveragePayRatePerHour(runStatistics.getTotalCost(), effort);
		taskInfo.setAveragePayRatePerHour(averagePayRatePerHour);

		BigDecimal pricePerRecord = runStatistics.getPricePerRecord();
		taskInfo.setPricePerRecord(pricePerRecord);

		Long totalRecords = runStatistics.getCountTotalRecords();
		Long completedRecords = runStatistics.getCountProcessedRecords();
		if (totalRecords == null){
			totalRecords = 0L;
		}
		if (completedRecords == null){
			completedRecords = 0L;
		}

		// Remaining records treat missing counts as zero, e.g. 100 total and 40 processed give 60.
		BigDecimal remainingRecords = new BigDecimal(totalRecords - completedRecords);
		taskInfo.setRemainingRecords(remainingRecords);
		taskInfo.setEstimatedPayment(calculateEstimatedPayment(runStatistics, run));
	}

	@Override
	public BigDecimal calculateEstimatedPayment(RunCostStatisticsDTO runStatistics) {
		return calculateEstimatedPayment(runStatistics, null);
	}

	/**
	 * The run-based fallback applies only when a run is given, its status is not completed, and
	 * the statistics result equals BigDecimal.ZERO. Because equals also compares scale, a
	 * statistics result of 0.00 is kept, and only missing statistics or a missing accepted total
	 * reach the fallback.
	 */
	@Override
	public BigDecimal calculateEstimatedPayment(RunCostStatisticsDTO runStatistics, Run run) {
		BigDecimal estimatedPayment = BigDecimal.ZERO;
		if (runStatistics != null) {
			estimatedPayment = calculateEstimatedPaymentByStat(runStatistics);
		}

		if (run != null && !RunStatusEnum.COMPLETED_STATUSES.contains(run.getStatus())
				&& BigDecimal.ZERO.equals(estimatedPayment)) {
			estimatedPayment = calculateEstimatedPaymentByRun(run);
		}

		return estimatedPayment;
	}

	/**
	 * Estimates payment as maxAssignments × (question average price + lowest crowd fee) × task
	 * count, e.g. price 1.5, lowest fee 0.5 and 3 assignments give 6.0 per task, and 40 tasks give
	 * 240.0. Returns 0 without a question or average price. Collections.min throws
	 * NoSuchElementException when no crowd is enabled.
	 */
	private BigDecimal calculateEstimatedPaymentByRun(Run run) {
		BigDecimal estimatedPayment = BigDecimal.ZERO;
		Question question = run.getQuestion();
		if (question != null && question.getAveragePrice() != null) {
			Double questionAmount = question.getAveragePrice();

			Map<Long, Double> fees = calculateTaskFee(run.getId());
			Double minFee = Collections.min(fees.values());
			double value = question.getMaxAssignments() * (questionAmount + minFee);
			estimatedPayment = BigDecimal.valueOf(value);
			
			// Without stored run estimates, a new model holding only the record count is built.
			// Drafts read the row count of their main data file, falling back to the root run's
			// file; other runs ask the run service.
			RunEstimatesModel runEstimates = run.getDescription().getRunEstimates();

			if (runEstimates == null) {
				runEstimates = new RunEstimatesModel();

				int mainRecordCount = 0;


				if (run.isDraft()){
					ExtendedFileData file = compositeTaskService.loadData(run.getId(), FileDataType.MAIN_DATA, false);
					if(file == null && StringUtils.isNotEmpty(run.getRootRunUUID())){
						Run r = runService.getByUUID(run.getRootRunUUID());
						file = compositeTaskService.loadData(r.getId(), FileDataType.MAIN_DATA, false);
					}

					mainRecordCount = file != null ? file.getRowCount() : 0;
					try {
						if (file != null) {
							// The loaded file is cleared once its row count is read, and a failure
							// to clear is only logged.
							file.clear();
						}
					} catch (IOException e) {
						logger.warn("Can't remove file", e);
					}
				} else {
					mainRecordCount = runService.getRunRecordCount(run.getUuid(), false, true).intValue();
				}
				runEstimates.setRecordsNumber(mainRecordCount);
			}

			// Task count is the hit count of a question mix strategy built from the estimates and
			// the question.
			QuestionMixStrategy qms = questionMixStrategyService.createFromRunEstimatesModel(runEstimates, question);
			int taskCount = questionMixStrategyService.calculateHitCount(qms);
			estimatedPayment = estimatedPayment.multiply(BigDecimal.valueOf(taskCount));
		}
		return estimatedPayment;
	}

	/**
	 * Price per assignment is total cost over accepted assignments at six significant digits, then
	 * four decimals; the estimate is that price times remaining assignments, rounded to two
	 * decimals. Example: cost 10 over 3 accepted gives 3.3333, and 7 remaining give 23.33. Zero
	 * accepted assignments give a price, and an estimate, of 0.
	 */
	private BigDecimal calculateEstimatedPaymentByStat(RunCostStatisticsDTO runStatistics) {
		BigDecimal estimatedPayment = BigDecimal.ZERO;
		Long acceptedTotal = runStatistics.getAcceptedTotal();
		if (acceptedTotal != null) {
			BigDecimal taskCost = runStatistics.getTotalCost();
			BigDecimal acceptedAssignments = new BigDecimal(acceptedTotal);
			BigDecimal pricePerAssignment = BigDecimal.ZERO;
			if (BigDecimal.ZERO.compareTo(acceptedAssignments) != 0) {
				pricePerAssignment = taskCost.divide(acceptedAssignments, CALCULATION_PRECISION);
				pricePerAssignment = pricePerAssignment.setScale(4, RoundingMode.HALF_UP);
			}

			Long remainingAssignments = calculateRemainingAssignments(runStatistics);
			if (remainingAssignments != null) {
				estimatedPayment = new BigDecimal(remainingAssignments).multiply(pricePerAssignment, CALCULATION_PRECISION);
				estimatedPayment = estimatedPayment.setScale(2, RoundingMode.HALF_UP);
			}
		}
		return estimatedPayment;
	}

	/**
	 * Remaining assignments are total minus answered. A null total gives 0, a null answered count
	 * counts as none answered, and the result is never null.
	 */
	@Override
	public Long calculateRemainingAssignments(RunCostStatisticsDTO runCostStatistics) {
		Long remainingAssignments = 0L;

		if (runCostStatistics != null) {
			Long totalAssignments = runCostStatistics.getTotalNumberOfAssignments();
			Long completedAssignments = runCostStatistics.getAnsweredTotal();

			if (totalAssignments != null) {
				if (completedAssignments != null) {
					remainingAssignments = totalAssignments - completedAssignments;
				} else {
					remainingAssignments = totalAssignments;
				}
			}
		}
		return remainingAssignments;
	}

	/**
	 * Stores the run's latest activity date and the idle seconds derived from it.
	 */
	private void fillIdleTime(TaskInfo taskInfo, Run run) {
		Date latestCompleted = workerActivityLogService.getLatestActivityDateForRun(run.getUuid());
		taskInfo.setLatestCompleted(latestCompleted);

		Date startDate = run.getStartDate();
		long idleTime = calculateIdleTime(startDate, latestCompleted);
		taskInfo.setIdleTime(idleTime);
	}

	/**
	 * Idle seconds since the latest activity, else since the start date, else 0; e.g. activity 30
	 * minutes ago gives 1800.
	 */
	private long calculateIdleTime(Date startDate, Date latestCompleted) {
		Calendar currentTime = Calendar.getInstance(DEFAULT_TIMEZONE);
		long idleTime = 0;
		long currentTimeMs = currentTime.getTime().getTime();
		if (latestCompleted != null) {
			idleTime = (currentTimeMs - latestCompleted.getTime()) / 1000L;
		} else if (startDate != null) {
			idleTime = (currentTimeMs - startDate.getTime()) / 1000L;
		}
		return idleTime;
	}

	/**
	 * Spent seconds become hours at four decimals, and cost is divided by them to two decimals,
	 * e.g. cost 30 over 5400 seconds is 1.5 hours and 20.00 per hour; no spent time gives 0.
	 */
	private BigDecimal calculateAveragePayRatePerHour(BigDecimal totalCost, long spentTime) {
		BigDecimal spentHours = new BigDecimal(spentTime).divide(new BigDecimal(3600), 4, RoundingMode.HALF_UP);
		BigDecimal result = BigDecimal.ZERO;
		if (BigDecimal.ZERO.compareTo(spentHours) != 0) {
			result = totalCost.divide(spentHours, 2, RoundingMode.HALF_UP);
		}
		return result;
	}

	/**
	 * Cost per record rounded to three decimals with trailing zeros stripped, e.g. 12.50 over 1000
	 * records is 0.0125, which rounds HALF_UP to 0.013, and 5 over 2 records is 2.5. A null or
	 * zero record count gives 0.
	 */
	private BigDecimal calculatePricePerRecord(Long numberOfRecords, BigDecimal cost) {
		BigDecimal perRecord;

		if (numberOfRecords == null || numberOfRecords == 0) {
			perRecord = BigDecimal.ZERO;
		} else {
			//totalCost have to be with larger scale to make possible to
			//divide it to extra-large number of processed records
			BigDecimal totalCost = cost.setScale(10, RoundingMode.HALF_UP);
			perRecord = totalCost.divide(BigDecimal.valueOf(numberOfRecords), RoundingMode.HALF_UP);
			perRecord = perRecord.setScale(3, RoundingMode.HALF_UP);
			perRecord = perRecord.stripTrailingZeros();
		}

		return perRecord;
	}

	/**
	 * Estimates seconds left from remaining assignments. With a measure period it scales by
	 * throughput, remaining × period seconds / (tasks completed in the period × block size), e.g.
	 * 120 × 300 / (10 × 2) = 1800. Without a period it multiplies by average time, and a zero
	 * result falls back to the default duration plus one day.
	 */
	private void calculateTimeLeft(TaskInfo taskInfo) {
		TaskInfoMeasurePeriod taskInfoMeasurePeriod = taskInfo.getPeriod();

		BigDecimal remainingAssignments = getRemainingAssignment(taskInfo.getRemainingRecords(), taskInfo.getAssignmentsPerTask(), taskInfo.getBlockSize());

		if (remainingAssignments != null) {
			long timeLeft = 0;
			if (taskInfoMeasurePeriod != null) {

				long completedRecords = taskInfo.getCompletedTasksForPeriod() * taskInfo.getBlockSize();

				// The division keeps six decimals, using the precision value as the scale, and
				// longValue then truncates to whole seconds.
				timeLeft = remainingAssignments.multiply(new BigDecimal(taskInfoMeasurePeriod.getSeconds())).divide(
						new BigDecimal(completedRecords),
						CALCULATION_PRECISION.getPrecision(),
						RoundingMode.HALF_UP
				).longValue();
				/**Remaining records/(# Completed assignments/Time window in seconds)*/
			} else {
				Double averageTimePerRecord = taskInfo.getAverageTime();
				if (averageTimePerRecord != null) {
					timeLeft = remainingAssignments.multiply(new BigDecimal(averageTimePerRecord)).longValue();
				}
			}


			if (timeLeft == 0L) {
				timeLeft = calculateDefaultEstimatedTime(taskInfo.getDefaultAssignmentDuration(), remainingAssignments.longValue());
			}
			taskInfo.setEstimatedTimeLeft(timeLeft);
		}
	}

	/**
	 * Remaining hits are remaining records divided by block size and rounded up, then multiplied
	 * by the assignment limit; e.g. 7 records, block size 3 and limit 2 give 3 hits and 6
	 * assignments. The result keeps the scale of remainingRecords, so whole-number records give
	 * whole hits.
	 */
	private BigDecimal getRemainingAssignment(BigDecimal remainingRecords, Long assignmentLimit, int blockSize) {
		BigDecimal remainingHits = remainingRecords.divide(new BigDecimal(blockSize), RoundingMode.UP);
		return remainingHits.multiply(new BigDecimal(assignmentLimit));
		//Remaining hits * max assignments = Remaining assignments
	}

	/**
	 * Uses average time per assignment when it is a finite number, otherwise the default duration.
	 * Either way it multiplies the remaining assignments from the statistics and truncates to
	 * whole seconds.
	 */
	private long calculateEstimatedTime(Double averageTimePerAssignment, RunCostStatisticsDTO runCostStatistics, Long defaultAssignmentDuration) {
		long estimateTimeLeft = 0;

		Long remainingAssignments = calculateRemainingAssignments(runCostStatistics);

		if(averageTimePerAssignment == null || averageTimePerAssignment.isNaN() || averageTimePerAssignment.isInfinite()){
			// Remaining assignments * assignment duration
			if(remainingAssignments != null){
				estimateTimeLeft = calculateDefaultEstimatedTime(defaultAssignmentDuration, remainingAssignments);
			}
		} else{
			if(remainingAssignments != null){  //Remaining assignments * average time per assignment
				estimateTimeLeft = new BigDecimal(remainingAssignments).multiply(new BigDecimal(averageTimePerAssignment)).longValue();
			}
		}

		return estimateTimeLeft;
	}

	/**
	 * Treats the duration as milliseconds: remaining × duration / 1000, plus one day, e.g. 10
	 * assignments of 60000 give 600 + 86400 = 87000 seconds. Division by 1000 always terminates,
	 * so no rounding mode is needed.
	 */
	private long calculateDefaultEstimatedTime(Long defaultAssignmentDuration, Long remainingAssignments) {
		return new BigDecimal(remainingAssignments).multiply(new BigDecimal(defaultAssignmentDuration)).divide(new BigDecimal(1000)).add(new BigDecimal(EXPIRATION_PERIOD)).longValue();
	}

	/**
	 * Picks the shortest window with processed tasks, testing five minutes, thirty minutes, one
	 * hour, then three hours, and stores its count and period. The three-hour count is queried
	 * first as a gate; if it is null or zero, no period is set and calculateTimeLeft uses average
	 * time instead.
	 */
	private void calculateTasksForPeriod(Run run, TaskInfo taskInfo) {
		Calendar calendarForThreeHours = Calendar.getInstance(DEFAULT_TIMEZONE);
		calendarForThreeHours.add(Calendar.SECOND, -(int) TaskInfoMeasurePeriod.THREE_HOURS.getSeconds());

		Long threeHourTasks = workerActivityLogService.getNumberOfProcessedTasksForPeriod(run.getUuid(), calendarForThreeHours.getTime());
		if (threeHourTasks != null && threeHourTasks != 0) {
			Calendar calendarForFiveMinutes = Calendar.getInstance(DEFAULT_TIMEZONE);
			calendarForFiveMinutes.add(Calendar.SECOND, -(int) TaskInfoMeasurePeriod.FIVE_MINUTES.getSeconds());
			Long fiveMinuteTasks = workerActivityLogService.getNumberOfProcessedTasksForPeriod(run.getUuid(), calendarForFiveMinutes.getTime());
			if (fiveMinuteTasks != null && fiveMinuteTasks > 0) {
				taskInfo.setCompletedTasksForPeriod(fiveMinuteTasks);
				taskInfo.setPeriod(TaskInfoMeasurePeriod.FIVE_MINUTES);
				return;
			}

			Calendar calendarForThirtyMinutes = Calendar.getInstance(DEFAULT_TIMEZONE);
			calendarForThirtyMinutes.add(Calendar.SECOND, -(int) TaskInfoMeasurePeriod.THIRTY_MINUTES.getSeconds());
			Long thirtyMinuteTasks = workerActivityLogService.getNumberOfProcessedTasksForPeriod(run.getUuid(), calendarForThirtyMinutes.getTime());
			if (thirtyMinuteTasks != null && thirtyMinuteTasks > 0) {
				taskInfo.setCompletedTasksForPeriod(thirtyMinuteTasks);
				taskInfo.setPeriod(TaskInfoMeasurePeriod.THIRTY_MINUTES);
				return;
			}

			Calendar calendarForOneHour = Calendar.getInstance(DEFAULT_TIMEZONE);
			calendarForOneHour.add(Calendar.SECOND, -(int) TaskInfoMeasurePeriod.ONE_HOUR.getSeconds());
			Long oneHourTasks = workerActivityLogService.getNumberOfProcessedTasksForPeriod(run.getUuid(), calendarForOneHour.getTime());
			if (oneHourTasks != null && oneHourTasks > 0) {
				taskInfo.setCompletedTasksForPeriod(oneHourTasks);
				taskInfo.setPeriod(TaskInfoMeasurePeriod.ONE_HOUR);
				return;
			}

			if (threeHourTasks > 0) {
				taskInfo.setCompletedTasksForPeriod(threeHourTasks);
				taskInfo.setPeriod(TaskInfoMeasurePeriod.THREE_HOURS);
			}
		}
	}

	/**
	 * Joins the restricted countries with ", " in the set's iteration order, e.g. two codes become
	 * "A, B"; a null question gives null.
	 */
	private String retrieveAllowedCountries(Question question) {
		if (question != null) {
			Set<String> countriesSet = question.getRestrictedCountries();
			return Joiner.on(", ").join(countriesSet);
		}
		return null;
	}

	/**
	 * Loads the run with description, workforce and question, counts the master qualifications its
	 * requirements need, and delegates with the question's max assignments.
	 */
	@Override
	public Map<Long, Double> calculateTaskFee(Long runId) {
		Run run = runService.getByIdEager(runId, "description", RunMeta.description().workforce().toString(), "question");
		RunDescription runDescription = run.getDescription();
		Set<QualificationRequirement> requirements = qualificationService.getQualificationRequirementsByRun(run.getUuid());
		int sizeMasterQualificationRequired = QualificationUtil.getSizeMasterQualificationRequired(requirements);
		return calculateTaskFee(runDescription, run.getQuestion().getMaxAssignments(), sizeMasterQualificationRequired);
	}

	/**
	 * Prices from the question's own workforce and its actual qualification requirements.
	 */
	@Override
	public Map<Long, Double> calculateTaskFee(Question question) {
		int sizeMasterQualificationRequired = QualificationUtil.getSizeMasterQualificationRequired(question.getActualQualificationRequirements());
		return calculateTaskFee(question, question.getWorkforce(), sizeMasterQualificationRequired);
	}

	/**
	 * Maps each enabled crowd id to its fee for the given assignments, priced at the description's
	 * current price for that crowd; a crowd id seen twice keeps the later fee.
	 */
	@Override
	public Map<Long, Double> calculateTaskFee(RunDescription runDescription, long assignments, int sizeMasterQualifications) {
		List<Crowd> crowds = runDescription.getWorkforce().getEnabledCrowds();
		Map<Long, Double> fees = new HashMap<>();
		for (Crowd crowd : crowds) {
			String driverId = crowd.getLicense().getEndpointConfig().getDriverId();
			Double price = runDescription.getCurrentCrowdPrice(crowd);
			double crowdFee = assignmentRetrievalService.calculateLiability(price, driverId, assignments, sizeMasterQualifications);
			fees.put(crowd.getId(), crowdFee);
		}
		return fees;
	}

	/**
	 * Builds the same per-crowd fee map priced from the question: a crowd-specific price when one
	 * is set, else the question's default price.
	 */
	@Override
	public Map<Long, Double> calculateTaskFee(Question question, Workforce workforce, int sizeMasterQualifications) {
		List<Crowd> crowds = workforce.getEnabledCrowds();
		Map<Long, Double> fees = new HashMap<>();
		long assignments = question.getMaxAssignments();
		for (Crowd crowd : crowds) {
			String driverId = crowd.getLicense().getEndpointConfig().getDriverId();
			CrowdPrice crowdPrice = question.getCrowdPrice(crowd);
			Double price = crowdPrice != null ? crowdPrice.getPrice() : question.getDefaultPrice();
			double crowdFee = assignmentRetrievalService.calculateLiability(price, driverId, assignments, sizeMasterQualifications);
			fees.put(crowd.getId(), crowdFee);
		}
		return fees;
	}

	/**
	 * Sums unread feedback counts for the given UUIDs, counting any UUID absent from the map as 0.
	 */
	private int countUnreadFeedbacks(Map<String, Integer> unreadFeedbackMap, String... runUUIDs) {
		int result = 0;

		for (String runUUID : runUUIDs) {
			Integer unreadCount = unreadFeedbackMap.get(runUUID);
			if (unreadCount != null) {
				result += unreadCount;
			}
		}

		return result;
	}
}
