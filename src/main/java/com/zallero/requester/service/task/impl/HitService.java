/*
 * Builds runs and the HITs (tasks) inside them, matches HITs to workers and endpoint tasks, and
 * closes runs, on top of a set of task, run and history repositories. A run is assembled by
 * createTypedRunWithoutSave, stored by createTypedRun, and then filled by createHitsForRun, which
 * saves one HIT per batch of submission data items and stamps each item with that HIT's id. When a
 * worker asks for work, findHitForWorker unlinks a removable endpoint-task link, then reuses a HIT
 * from the worker's view history or picks the first free submitted one. View-history records carry
 * an expiry computed by getLockTime, and that expiry decides whether another worker may take the
 * HIT. completeRun refreshes the run's counters, marks it COMPLETED, may generate a snapshot, and
 * on the first completion only sends a notification and may start automation learning. The
 * remaining methods mostly pass queries and bulk status updates through to the repositories.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.crowdcontrol.mturk.utils.MturkClientUtils;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemHistory;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.objective.impl.TargetStepStreamResults;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.HitDisabledForWorker;
import com.zallero.requester.dto.HitResultsDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitMeta;
import com.zallero.requester.model.AwsHitOrigination;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.AwsHitViewHistory;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.EndpointTaskAssignment;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.HitRecordSource;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.AwsHitViewHistoryStatus;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.automation.IAutomationStoreResultService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICampaignStatisticsReportService;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.event.impl.RunNotificationService;
import com.zallero.requester.service.file.ISnapshotBuilder;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.ITaskDisplayPriorityService;
import com.zallero.requester.service.run.impl.RunRecordProcessingRetryService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.task.IHitDisabledForWorkerRepository;
import com.zallero.dorsadex.repository.task.IHitSubmissionDataItemHistoryRepository;
import com.zallero.dorsadex.repository.task.IHitSubmissionDataItemRepository;
import com.zallero.dorsadex.repository.task.IHitViewHistoryRepository;
import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;
import com.zallero.dorsadex.repository.task.ITaskAssignmentRepository;
import com.zallero.dorsadex.repository.task.ITaskQuestionRepository;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.zallero.dorsadex.repository.task.dto.HitCampaignInfoDto;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.service.properties.ApplicationPropertiesBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Hibernate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HitService extends BaseService<AwsHit, Long> implements IHitService {

    private static final Logger logger = LoggerFactory.getLogger(HitService.class);

    /**
     * Expiration given to every new HIT by createHit. It is a fixed far-future date, parsed once
     * when the class loads, so HITs do not expire by date unless other code changes this field.
     */
    private static final Date DEFAULT_EXPIRATION_DATE =
            LocalDateTime.parse("2200-01-01", ISODateTimeFormat.date()).toDate();

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private ITaskRepository taskRepository;

    /**
     * Holds AwsHitAssignment records: both assignment saveOrUpdate overloads and updateStatus go
     * through this repository, even though its type name refers to task assignments.
     */
    @Autowired
    private ITaskAssignmentRepository awsHitAssignmentRepository;

    @Autowired
    private ITaskQuestionRepository awsHitQuestionRepository;

    @Autowired
    private IHitDisabledForWorkerRepository hitDisabledForWorkerRepository;

    @Autowired
    private IHitViewHistoryRepository hitViewHistoryRepository;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IMailNotificationSendService notificationSendingService;

    @Autowired
    private RunNotificationService runNotificationService;

    @Autowired
    private ITaskDisplayPriorityService taskDisplayPriorityService;

    @Autowired
    private ICampaignStatisticsReportService campaignStatisticsReportService;

    @Autowired
    private IMultipleEndpointStreamingService multipleEndpointStreamingService;

    @Autowired
    private ISubmissionDataItemRepository submissionDataItemRepository;

    @Autowired
    private IHitSubmissionDataItemHistoryRepository dataItemHistoryRepository;

    @Autowired
    private IEndpointTaskService endpointTaskService;

    @Autowired
    private IWorkforceService workforceService;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    @Qualifier("snapshotBuilder")
    private ISnapshotBuilder snapshotBuilder;

    @Autowired
    private ApplicationPropertiesBean applicationPropertiesBean;

    @Autowired
    private IEndpointTaskAssignmentService taskAssignmentService;

    @Autowired
    private IAutomationService automationService;

    @Autowired
    private IAutomationStoreResultService storeResultService;

    @Autowired
    private IFieldSchemaService fieldSchemaService;

    @Autowired
    private IHitDataItemService dataItemService;

    @Autowired
    private IHitSubmissionDataItemRepository hitSubmissionDataItemRepository;

    /**
     * Gives the per-HIT retry limit that checkAndIncreaseProcessesAttemptCount compares against.
     * getProcessableHitsWithWorkers uses the application-wide maximum instead.
     */
    @Autowired
    private RunRecordProcessingRetryService processingRetryService;

    @Override
    public void markRunToExtend(Long runId) {
        runRepository.extend(runId);
    }

    /**
     * Starts a new run that takes its campaign, sandbox flag, tags and creator from an existing
     * run. Everything else (status, UUID, counters, block size) is built fresh, exactly as in
     * createTypedRun with type SIMPLE.
     */
    @Override
    public Run createRun(Run run, CampaignMap nextStep, RunDescription description, QuestionMixStrategy mixStrategy,
            BonusStrategy bonusStrategy,
            Date dueDate) {
        return createRun(
                run.getCampaign(),
                nextStep,
                description,
                mixStrategy,
                bonusStrategy,
                run.isSandboxInd(),
                run.getTagsAsDelimitedString(),
                run.getCreatedBy(),
                dueDate
                );
    }

    /**
     * Fixes the run type to SIMPLE and otherwise passes every argument unchanged to
     * createTypedRun, which builds and stores the run.
     */
    @Override
    public Run createRun(Campaign campaign, CampaignMap nextStep, RunDescription description,
            QuestionMixStrategy mixStrategy,
            BonusStrategy bonusStrategy,
            boolean sandboxInd, String tags, User user, Date dueDate) {

        return createTypedRun(campaign, nextStep, description, mixStrategy, bonusStrategy, RunTypeEnum.SIMPLE,
                sandboxInd, tags, user, dueDate);
    }

    /**
     * Builds the run in memory, stores it, and only then creates the empty statistics report. The
     * report is keyed by the run id, and the built run has no id until it is stored.
     */
    @Override
    public Run createTypedRun(Campaign campaign, CampaignMap nextStep, RunDescription description,
            QuestionMixStrategy mixStrategy,
            BonusStrategy bonusStrategy,
            RunTypeEnum type,
            boolean sandboxInd, String tags, User user, Date dueDate) {

        Run run = createTypedRunWithoutSave(campaign, nextStep, description, mixStrategy, bonusStrategy, type,
                sandboxInd, tags, user, dueDate);

        // The value returned by merge replaces the local reference. The id read on the next line,
        // and the object returned to callers, come from that stored instance rather than from the
        // one that was built.
        run = runRepository.merge(run);
        campaignStatisticsReportService.createEmptyReportProcessingReport(run.getId());
        logger.info("Created typed run {}", run);
        return run;
    }

    /**
     * Assembles a Run without persisting it and mutates the passed RunDescription along the way
     * (task parameters, workforce, crowd prices, preview scheme, rendering flag). When nextStep is
     * non-null the run is a composite step: the step's campaign and step description then override
     * the campaign, due date, workforce, priority and block size. Callers that need the run stored
     * should use createTypedRun.
     */
    @Override
    public Run createTypedRunWithoutSave(
            Campaign campaign,
            CampaignMap nextStep,
            RunDescription description,
            QuestionMixStrategy mixStrategy,
            BonusStrategy bonusStrategy,
            RunTypeEnum type,
            boolean sandboxInd,
            String tags,
            User user,
            Date dueDate
            ) {
        // A non-null next step is the only marker of a composite run. Every later branch on
        // isComposite relies on it.
        boolean isComposite = nextStep != null;

        Run run = new Run();
        run.setSubmissionSize(0);
        run.setSandboxInd(sandboxInd);
        run.setTagsFromDelimitedString(tags != null? tags : "");
        run.setCompetedSubmissions(0);
        run.setRunType(type);
        // The Run was just constructed, so this covers the case where the entity starts with no
        // recursive count. Any value the constructor already sets is kept.
        if (run.getRecursiveCount() == null) {
            run.setRecursiveCount(1);
        }
        run.setStartDate(new Date());
        // A paused description always wins. Otherwise getNextStepRunStatus picks PROCESSING or
        // READY_TO_PROCESS from the step, so a non-first machine step waits rather than processing
        // at once.
        run.setStatus(description.getPaused() ? RunStatusEnum.PAUSE : getNextStepRunStatus(nextStep));
        run.setUuid(UUIDUtils.generateUUID());
        run.setCampaign(campaign);
        run.setBonusStrategy(bonusStrategy);
        // A strategy that already has an id is cloned, so the new run holds its own copy instead
        // of the instance already stored under that id. A strategy without an id is used as
        // passed.
        if (mixStrategy != null && mixStrategy.getId() != null) {
            mixStrategy = mixStrategy.clone();
        }
        // Task parameters come from the step's campaign for a composite run and from the given
        // campaign otherwise. For example, a composite run of campaign A whose next step points to
        // campaign B serializes B's parameters.
        Long campaignId = isComposite? nextStep.getCampaign().getId() : campaign.getId();
        description.setTaskParams(campaignService.serializeTaskParameters(campaignId));
        run.setDescription(description);
        run.setMixStrategy(mixStrategy);
        run.setCampaignMap(nextStep);

        Date runDueDate = dueDate;
        if (isComposite) {
            // From here on, campaign refers to the step's campaign. The executing type, the
            // machine check, the question, the title and the block size below are all taken from
            // the step, not from the composite parent.
            campaign = nextStep.getCampaign();
            String campaignUUID = campaign.getUuid();
            StepDescription stepDescription = description.getStepDescription(campaignUUID);
            logger.debug("Step description for run {} from campaign {} is {}", run.getUuid(), campaignUUID,
                    stepDescription);
            if (stepDescription != null) {
                if (stepDescription.getDueDate() != null) {
                    runDueDate = stepDescription.getDueDate();
                }

                // Crowd prices are copied only when a step-specific workforce is found. A step
                // that has prices but no workforce leaves the description's existing prices
                // unchanged.
                Workforce stepWorkforce = workforceService.getCompositeStepWorkforce(description, campaignUUID);
                if (stepWorkforce != null) {
                    description.setWorkforce(stepWorkforce);

                    Set<CrowdPrice> crowdPrices = stepDescription.getCrowdPrices();
                    if (crowdPrices != null) {
                        description.setCrowdPrices(crowdPrices);
                        description.setCurrentCrowdPrices(crowdPrices);
                    }
                }

                Long taskPriorityId = stepDescription.getTaskPriority();
                if (taskPriorityId != null) {
                    TaskDisplayPriority taskPriority = taskDisplayPriorityService.getById(taskPriorityId);
                    run.setTaskDisplayPriority(taskPriority);
                }

                // A step without a preview scheme id clears both preview fields. A step whose id
                // matches no schema leaves whatever preview the description already had.
                if (stepDescription.getWorkSpacePreviewSchemeId() != null) {
                    FieldSchema wsFieldScheme = fieldSchemaService.getById(stepDescription
                            .getWorkSpacePreviewSchemeId());
                    if (wsFieldScheme != null) {
                        description.setWorkSpacePreviewScheme(wsFieldScheme);
                        description.setWorkSpacePreviewData(stepDescription.getWorkSpacePreviewData());
                    }
                } else {
                    description.setWorkSpacePreviewScheme(null);
                    description.setWorkSpacePreviewData(null);
                }
            }
        }
        // This is either the passed due date or the step's due date, when the step description
        // sets one.
        run.setDueDate(runDueDate);
        run.setExecutingType(campaign.getExecutingType());

        // Human runs need a question. A positive block size on the mix strategy overrides the
        // default, which is the step's block size for composite runs and the question's block size
        // otherwise. For example, a strategy block size of 0 with a question block size of 5 gives
        // 5. Machine runs always get block size 1 and the campaign title.
        if (!campaign.isMachine()) {
            Question question = campaign.getQuestion();
            Integer blockSize = isComposite ? nextStep.getBlockSize() : question.getBlockSize();
            if (mixStrategy != null && mixStrategy.getBlockSize() > 0) {
                run.setBlockSize(mixStrategy.getBlockSize());
            } else {
                run.setBlockSize(blockSize);
            }
            run.setTitle(question.getTitle());
            run.setQuestion(question);
            description.setDynamicTaskRenderingDisabled(question.isDynamicTaskRenderingDisabled());
        } else {
            run.setTitle(campaign.getTitle());
            run.setBlockSize(1);
        }

        // Runs after the step-level priority, so a priority value set on the description replaces
        // any priority that the step description chose.
        if (description.getTaskDisplayPriority() != null){
            TaskDisplayPriority priority =
                    taskDisplayPriorityService.getByValue(description.getTaskDisplayPriority());
            run.setTaskDisplayPriority(priority);
        }
        // A new run starts as its own root: its root UUID equals its own UUID.
        run.setRootRunUUID(run.getUuid());
        run.setCreatedBy(user);
        return run;
    }

    /**
     * Only a machine step whose index is not 1 starts as READY_TO_PROCESS. For example, machine
     * step 2 gives READY_TO_PROCESS, while machine step 1, any human step, and a run with no step
     * all give PROCESSING.
     */
    private RunStatusEnum getNextStepRunStatus(CampaignMap nextStep) {
        if (nextStep == null) {
            return RunStatusEnum.PROCESSING;
        } else if (nextStep.getCampaign().isMachine()) {
            if (nextStep.getStepIndex().equals(1)) {
                return RunStatusEnum.PROCESSING;
            }
            return RunStatusEnum.READY_TO_PROCESS;
        } else {
            return RunStatusEnum.PROCESSING;
        }
    }

    /**
     * Records that a worker is viewing a HIT, as an ACTIVE entry that expires after the computed
     * lock time. While it is active and unexpired, getActiveHitByEndpointTask keeps other workers
     * from taking that HIT. A null HIT or worker id returns without writing anything.
     */
    @Override
    public void createHitViewHistoryRecord(AwsHit awsHit, String nativeWorkerId, String hitUuid) {
        if (awsHit == null || nativeWorkerId == null) {
            return;
        }

        AwsHitViewHistory result = new AwsHitViewHistory();
        // The expiry is the current time plus getLockTime seconds, so the lock scales with the
        // question's assignment duration and the run's count of SUBMITTED HITs.
        result.setExpirationDate(DateUtils.addSeconds(new Date(), getLockTime(awsHit)));
        result.setHit(awsHit);
        result.setRunId(awsHit.getRun().getId());
        result.setNativeWorkerId(nativeWorkerId);
        result.setStatus(AwsHitViewHistoryStatus.ACTIVE);
        result.setHitUuidForWorker(hitUuid);
        hitViewHistoryRepository.saveOrUpdate(result);
    }

    /**
     * Deletes the assignment and, when one was deleted, drops its task's HIT link, but only if the
     * endpoint task service allows removing that link.
     */
    @Override
    public void returnHit(String assignmentId) {
        EndpointTaskAssignment assignment = taskAssignmentService.deleteAssignment(assignmentId);
        if (assignment != null) {
            unlinkTask(assignment.getTask());
        }
    }

    @Override
    public void updateViewHistoryForHitId(Long hitId) {
        hitViewHistoryRepository.updateForHitId(hitId);
    }

    /**
     * Lock time in seconds. It starts as a percentage of the question's assignment duration
     * (milliseconds turned into seconds), is clamped to a minimum and maximum, and is shortened
     * when the run has fewer SUBMITTED HITs than a threshold. The second argument of each
     * preference read (25%, 6 min, 15 min, 100 HITs, 25%) is the fallback passed with the key.
     */
    private int getLockTime(AwsHit awsHit) {
        Long lockTimePercent = preferenceService.getLongTypePreference(PreferenceKeys.TASK_LOCK_TIME_PERCENT, 25L);
        Long minLockTime = preferenceService.getLongTypePreference(PreferenceKeys.TASK_MIN_LOCK_TIME,
                TimeUnit.MINUTES.toSeconds(6));
        Long maxLockTime = preferenceService.getLongTypePreference(PreferenceKeys.TASK_MAX_LOCK_TIME,
                TimeUnit.MINUTES.toSeconds(15));
        Long minLockTaskCount = preferenceService.getLongTypePreference(PreferenceKeys.MIN_LOCK_TASK_COUNT, 100L);

        int hitCount = taskRepository.getCountByStatuses(awsHit.getRun(),
                new AwsHitProcessingStatusEnum[]{AwsHitProcessingStatusEnum.SUBMITTED});

        // With the fallbacks, an assignment duration of 3,600,000 ms is 3600 s, and 25% of that is
        // 900 s. The multiplication happens before the division by 100 to keep integer precision.
        Long lockTime = (lockTimePercent * TimeUnit.MILLISECONDS.toSeconds(awsHit.getRun().getQuestion()
                .getAssignmentDuration()))
                / 100;

        // The clamp keeps the lock between 360 s and 900 s with the fallbacks. For example, a
        // 10-minute assignment gives 150 s, which is raised to 360 s.
        lockTime = Math.min(Math.max(lockTime, minLockTime), maxLockTime);
        // Runs with few SUBMITTED HITs get a shorter lock. The factor grows linearly from the
        // decrease percent at 0 HITs to 100% at the threshold.
        if (minLockTaskCount > hitCount) {
            Long lockDecreasePercent = preferenceService.getLongTypePreference(PreferenceKeys.TASK_LOCK_DECREASE_PERCENT,
                    25L);
            // Worked example with the fallbacks and 40 SUBMITTED HITs: (75*40/100)+25 = 55, so 900
            // becomes 900*55/100 = 495 s. With 0 HITs the factor is 25, giving 225 s. The decrease
            // is applied after the clamp, so the result can fall below the minimum lock time.
            lockTime = (lockTime * (((100 - lockDecreasePercent) * hitCount / minLockTaskCount) + lockDecreasePercent)) / 100;
        }
        return lockTime.intValue();
    }

    @Override
    public void saveOrUpdate(AwsHit hit) {
        taskRepository.saveOrUpdate(hit);
    }

    @Override
    public void saveOrUpdate(List<AwsHit> hits) {
        taskRepository.saveOrUpdate(hits);
    }

    /**
     * Closes a run and may be called again on a run that is already completed. The counters, end
     * date, status and snapshot are redone on every call, but the notification and automation
     * steps run only the first time.
     */
    @Override
    public void completeRun(Run run) {
        // A run read in an earlier transaction is first brought to its stored state, so it is
        // completed from its stored status, flags and snapshots, and the counters refreshed below
        // reach it.
        if (!runRepository.contains(run)) {
            runRepository.load(run, run.getId());
        }
        // Read before the status is overwritten below. This flag is what keeps the completion
        // notification and automation from repeating.
        boolean isAlreadyCompleted = run.getStatus() == RunStatusEnum.COMPLETED;
        runRepository.updateRunCompletedHitCount(run.getId());
        runRepository.updateRunWorkerCount(run.getId());
        runRepository.updateRunTotalAssignmentCount(run.getId());
        run.setEndDate(new Date());
        // For a composite run, its root run, looked up by UUID, records when the latest child
        // finished.
        if (run.getRootRunUUID() != null && run.isComposite()) {
            Run rootRun = runRepository.getByProperty("uuid", run.getRootRunUUID());
            rootRun.setLastChildCompletionDate(new Date());
            runRepository.saveOrUpdate(rootRun);
        }
        run.setStatus(RunStatusEnum.COMPLETED);
        // Clears the paused flag, so a run completed while paused is not left marked as paused.
        run.getDescription().setPaused(false);
        runRepository.saveOrUpdate(run);

        // Removes the run's assignments from the multiple-endpoint streaming service, for the
        // sandbox or live side according to the run's flag.
        multipleEndpointStreamingService.cleanRunAssignments(run.getId(), run.isSandboxInd());

        // A run with no HITs (submission size 0) never gets a snapshot, whatever the preferences
        // say.
        if (run.getSubmissionSize() > 0) {
            boolean isSnapshotGenerationEnabled;
            // Single campaigns with a human or machine task follow the single-task preference.
            // Every other run follows the every-step preference, except a final composite step,
            // which never gets a snapshot here. For example, a final step with the every-step
            // preference on is still skipped.
            if (run.getCampaign().isSingle() && (run.isHumanTask() || run.isMachineTask())) {
                isSnapshotGenerationEnabled = preferenceService.isSingleTaskSnapshotGenerationEnabled();
            } else {
                CampaignMap campaignMap = run.getCampaignMap();
                boolean isFinalStep = (campaignMap != null && campaignMap.getStepPosition().isFinal());
                isSnapshotGenerationEnabled = !isFinalStep
                        && preferenceService.isEveryStepSnapshotGenerationEnabled();
            }

            if (isSnapshotGenerationEnabled) {
                snapshotBuilder.generateSnapshot(run, true, null);
            } else {
                logger.info("Snapshot creation for {} was skipped due to snapshot generation preferences or "
                        + "it is final step", run);
            }
        } else {
            logger.info("Snapshot creation for {} was skipped due to empty submissions", run);
        }

        // Only the first completion notifies and may start automation learning. A second call on a
        // COMPLETED run still refreshes the counters and may regenerate the snapshot.
        if (!isAlreadyCompleted) {
            runNotificationService.sendRunCompletedNotification(run);
            processAutomationResults(run);
        }
        logger.info("Run #{} was completed", run.getUuid());
    }

    /**
     * Stores the run's results for automation and starts learning when recommendations are enabled
     * and the run is not a TRAIN run, or when the active campaign asks for a new training set. A
     * new training set request alone is enough, even for TRAIN runs.
     */
    private void processAutomationResults(Run run) {
        logger.debug("processAutomationResults : #{}", run.getUuid());
        boolean trainingBusinessProcess = isTrainingBusinessProcess(run);
        boolean automationRecommendationEnabled = automationService.isAutomationRecommendationEnabledBPorTask(run);
        boolean createNewtrainingSet = run.getActiveCampaign().isCreateNewTrainingSet();
        if ((automationRecommendationEnabled && !trainingBusinessProcess) || createNewtrainingSet) {
            logger.debug("processAutomationResults : avail ");
            Long runId = run.getId();
            storeResultService.storeResultsForAutomation(runId);
            // A failure while starting learning is only logged, so completeRun still logs the
            // completion. Failures in storeResultsForAutomation above are not caught and reach the
            // caller.
            try {
                automationService.startAutomationBusinessProcessLearning(runId, Boolean.FALSE, Boolean.FALSE,
                        Boolean.FALSE);
            } catch (Exception e) {
                logger.error("Failed to start automation BP for run " + run.getUuid(), e);
            }
        }
    }

    /**
     * Maps each question item id, as a string, to a map from raw field name to the
     * highest-confidence answer values, joined by '|'. A HIT id that finds nothing gives an empty
     * map.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, Map<String, String>> getMajorityAnswerMap(Long hitId) {
        Map<String, Map<String, String>> questionAnswerMap = new HashMap<>();

        AwsHit hit = getById(hitId);
        if (hit == null) {
            return questionAnswerMap;
        }

        // Every question gets an entry, even when none of its items is checked. Such a question
        // maps to an empty inner map.
        Set<AwsHitQuestion> awsHitQuestions = hit.getAwsHitQuestions();
        for (AwsHitQuestion awsHitQuestion : awsHitQuestions) {
            Map<String, String> answerMap = new HashMap<>();
            questionAnswerMap.put(awsHitQuestion.getItemId().toString(), answerMap);

            List<AwsHitQuestionItem> questionItems = awsHitQuestion.getQuestionItems();
            for (AwsHitQuestionItem questionItem : questionItems) {
                // Only items marked to check the answer, or to skip the check, contribute. All
                // other items are ignored.
                if (!questionItem.isToCheckAnswer() && !questionItem.isSkipCheckAnswer()) {
                    continue;
                }

                List<AwsHitQuestionAnswerItem> answerItems = questionItem.getAnswerItems();

                List<String> values = new ArrayList<>(answerItems.size());
                // Keeps every value that ties for the top confidence. For example, confidences 3,
                // 5, 5 with values a, b, c give b and c, joined as "b|c". Starting at
                // Integer.MIN_VALUE makes the first answer always set the initial maximum.
                int confidenceValue = Integer.MIN_VALUE;
                for (AwsHitQuestionAnswerItem item : answerItems) {
                    int confidence = item.getConfidence();
                    if (confidenceValue < confidence) {
                        values.clear();
                        values.add(item.getFormInputValue());
                        confidenceValue = confidence;
                    } else if (confidenceValue == confidence) {
                        values.add(item.getFormInputValue());
                    }
                }

                // When two items of one question share a raw field name, the later values are
                // appended with '|'. An existing "b|c" plus a new "d" gives "b|c|d". A blank
                // existing value is replaced rather than joined.
                String fieldName = questionItem.getRawFieldName();
                Joiner joiner = Joiner.on('|');
                String valueStr = joiner.join(values);
                String s = answerMap.get(fieldName);
                if (StringUtils.isNotBlank(s)) {
                    valueStr = joiner.join(s, valueStr);
                }
                answerMap.put(fieldName, valueStr);
            }
        }

        return questionAnswerMap;
    }

    /**
     * Returns the first batchSize HITs of the run, in ascending id order, with the status filter
     * added when statuses is non-null.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getRunHits(Run run, int batchSize, AwsHitProcessingStatusEnum... statuses) {
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.setFirstResult(0);
        cr.setLimit(batchSize);
        cr.add(SimpleCriteriaBuilder.Expression.forName("run").eq(run));
        // A null array skips the status filter. A call with no status arguments passes an empty
        // array, not null, so the filter is still added.
        if (statuses != null) {
            cr.add(SimpleCriteriaBuilder.Expression.forName("processingStatus").in(statuses));
        }
        cr.addOrder(SimpleCriteriaBuilder.Expression.forName("id"));
        return taskRepository.findAll(cr);
    }

    /**
     * Pages through a run's HITs in id order.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getByStatus(Run run, int firstResult, int maxResult, AwsHitProcessingStatusEnum... statuses) {
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.add(SimpleCriteriaBuilder.Expression.forName("run").eq(run));
        if (statuses != null) {
            cr.add(SimpleCriteriaBuilder.Expression.forName("processingStatus").in(statuses));
        }
        // Zero or negative values mean "no offset" and "no limit". For example, (0, 0) returns
        // every matching HIT of the run.
        if (firstResult > 0) {
            cr.setFirstResult(firstResult);
        }
        if (maxResult > 0) {
            cr.setLimit(maxResult);
        }
        cr.addOrder(SimpleCriteriaBuilder.Expression.forName("id"));
        return taskRepository.getByCriteria(cr);
    }

    @Override
    @Transactional(readOnly = true)
    public int getCountByStatus(Long runId, AwsHitProcessingStatusEnum... statuses) {
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.add(SimpleCriteriaBuilder.Expression.forName(AwsHitMeta.run().id()).eq(runId));
        if (statuses != null) {
            cr.add(SimpleCriteriaBuilder.Expression.forName("processingStatus").in(statuses));
        }
        return taskRepository.getCountByCriteria(cr);
    }

    @Override
    @Transactional(readOnly = true)
    public int getCountByStatus(List<Long> runIds, AwsHitProcessingStatusEnum... statuses) {
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.add(SimpleCriteriaBuilder.Expression.forName(AwsHitMeta.run().id()).in(runIds.toArray()));
        if (statuses != null) {
            cr.add(SimpleCriteriaBuilder.Expression.forName("processingStatus").in(statuses));
        }
        return taskRepository.getCountByCriteria(cr);
    }

    /**
     * Builds one unsaved HIT for a batch of data items. The first item decides whether the HIT is
     * rework and which worker, if any, it is reserved for. The batch must not be empty, because
     * the first item is read with iterator().next().
     */
    private AwsHit createHit(List<HitSubmissionDataItem> dataItems, Run run) {
        AwsHit hit = new AwsHit();
        hit.setUuid(UUIDUtils.generateUUID());
        hit.setRun(run);

        hit.setCreationTime(new Date());
        // Machine runs get one assignment. Human runs get the question's maximum assignments,
        // unless the rework branch below lowers it to 1.
        int assignments = calculateInitialHitAssignmentQuantity(run);

        hit.setAssignments(assignments);
        // In a paused run the HIT is parked as PAUSED, with READY_TO_SUBMIT as its previous status
        // to return to. Human HITs otherwise start as READY_TO_SUBMIT, and machine HITs go
        // straight to SUBMITTED.
        if (RunStatusEnum.PAUSE_STATUSES.contains(run.getStatus())) {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.PAUSED);
            hit.setPrevProcessingStatus(AwsHitProcessingStatusEnum.READY_TO_SUBMIT);
        } else if (run.isHumanTask()) {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.READY_TO_SUBMIT);
        } else {
            hit.setProcessingStatus(AwsHitProcessingStatusEnum.SUBMITTED);
        }
        hit.setLastProcessingTime(System.currentTimeMillis());
        hit.setProcessesAttemptCount(0);
        hit.setExpirationDate(DEFAULT_EXPIRATION_DATE);

        String externalURL = generateExternalUrl(run, hit);

        hit.setExternalURL(externalURL);
        hit.setSandboxInd(run.isSandboxInd());
        hit.setAdvancedNextStep(null);
        // Starts from the number of records in the batch, not from 1.
        hit.setAdvancedNextStepCount(dataItems.size());

        if (run.isMachineTask()) {
            hit.setHitOrigination(AwsHitOrigination.INTERNAL);
        }

        HitSubmissionDataItem item = dataItems.iterator().next();
        // Rework HITs are limited to one assignment and may be reserved through the system value
        // _sys_assignment_worker_id. Other HITs may be reserved through
        // _sys_assign_to_original_worker_id. Only the first item's values are read.
        if (item.isRework()) {
            hit.setRework(true);
            hit.setAssignments(1);

            HitSubmissionDataItemValue assignedWorker = item.getValue("_sys_assignment_worker_id");
            if (assignedWorker != null) {
                hit.setAssignedWorkerId(assignedWorker.getValue());
            }

            if (item.isReworkNotification()) {
                hit.setReworkNotification(true);
            }
        } else {
            HitSubmissionDataItemValue value =
                    item.getValue("_sys_assign_to_original_worker_id");
            if (value != null) {
                hit.setAssignedWorkerId(value.getValue());
            }
        }

        addHitRecordSources(hit, dataItems);
        CampaignMap step = run.getCampaignMap();
        if (step != null) {
            hit.setCurrentStepId(step.getId());
        }
        return hit;
    }

    /**
     * Counts the batch's records per source and attaches a MAIN and/or an ADDITIONAL source only
     * when at least one item of that type exists. Gold marks are counted only for ADDITIONAL
     * items, and items of any other type are not counted.
     */
    private void addHitRecordSources(AwsHit hit, List<HitSubmissionDataItem> items) {
        HitRecordSource mainRecordSource = new HitRecordSource(ContentItemSourceEnum.MAIN);
        HitRecordSource additionalRecordSource = new HitRecordSource(ContentItemSourceEnum.ADDITIONAL);

        boolean mainRecordSourceUsed = false;
        boolean additionalRecordSourceUsed = false;

        for (HitSubmissionDataItem item : items) {
            if (item.getType() == ContentItemSourceEnum.MAIN) {
                mainRecordSourceUsed = true;
                mainRecordSource.addRecordCount();
            } else if (item.getType() == ContentItemSourceEnum.ADDITIONAL) {
                additionalRecordSourceUsed = true;
                additionalRecordSource.addRecordCount();
                if (item.isMarkedGold()) {
                    additionalRecordSource.addMarkedAsGoldCount();
                }
            }
        }

        if (mainRecordSourceUsed) {
            hit.addAndLinkHitRecordSource(mainRecordSource);
        }

        if (additionalRecordSourceUsed) {
            hit.addAndLinkHitRecordSource(additionalRecordSource);
        }
    }

    private String generateExternalUrl(Run run, AwsHit hit) {
        return (run.isMachine())? "" : MturkClientUtils.createExternalURL(run.getQuestion().getExternalFormUrl(), hit);
    }

    /**
     * A machine run always creates one assignment per HIT. A human run uses the question's maximum
     * assignment count.
     */
    private int calculateInitialHitAssignmentQuantity(Run run) {
        return (run.isMachine()) ? 1 : run.getQuestion().getMaxAssignments().intValue();
    }

    /**
     * Saves one HIT per batch, then sets the run's submission size and record count. The run
     * object is changed here but not explicitly saved.
     */
    @Override
    public List<AwsHit> createHitsForRun(List<List<HitSubmissionDataItem>> dataItems, Run run) {
        List<AwsHit> hits = createHitsFromData(dataItems, run);
        // The size comes from the repository count for the whole run, so it includes HITs from
        // earlier calls as well as this batch.
        int newSize = taskRepository.getHitCountByRunId(run.getId());
        logger.debug("Updating run #{} submission size with value {}", run.getId(), newSize);
        run.setSubmissionSize(newSize);

        // The record count grows by the number of items in each batch. For example, batches of 3
        // and 2 add 5 records.
        dataItems.forEach(di -> run.addRecordCount(di.size()));
        logger.debug("Updating run #{} record count with value {}", run.getId(), run.getRecordCount());

        return hits;
    }

    private List<AwsHit> createHitsFromData(List<List<HitSubmissionDataItem>> batchesDataItems, Run run) {
        List<AwsHit> hits = new ArrayList<>();
        for (List<HitSubmissionDataItem> items : batchesDataItems) {
            AwsHit hit = createHit(items, run);
            // The HIT is saved before its items are stamped, so that hit.getId() has a value for
            // setHitIdToDataItems.
            taskRepository.saveOrUpdate(hit);
            setHitIdToDataItems(items, hit);
            hits.add(hit);
        }
        logger.debug("Created {} hits for run #{}", hits.size(), run.getId());
        return hits;
    }

    private void setHitIdToDataItems(List<HitSubmissionDataItem> items, AwsHit hit) {
        for (HitSubmissionDataItem item : items) {
            item.setHitId(hit.getId());
            dataItemService.save(item);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public int getActiveHitCount(Run run, boolean moderationFlag) {
        return taskRepository.getActiveHitCount(run, moderationFlag);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean areAllHitsCompleted(Long runId, boolean advancedToNextStepCheck) {
        return taskRepository.areAllHitsCompleted(runId, advancedToNextStepCheck);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, StreamableAwsHitDto> getReadyToProceedHits(Long runId, boolean moderationFlag) {
        return taskRepository.getReadyToProceedHits(runId, moderationFlag);
    }

    @Override
    @Transactional(readOnly = true)
    public AwsHit getByIndexForRunId(int index, long runId) {
        return taskRepository.getByIndexForRunId(index, runId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getByRunId(Long runId) {
        return taskRepository.findByProperty(AwsHitMeta.run().id(), runId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getByRunId(Long runId, String... eagerAttributes) {
        return taskRepository.findEager(AwsHitMeta.run().id(), runId, eagerAttributes);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getByRunUUID(String runUUID, String... eagerAttributes) {
        return taskRepository.findEager(AwsHitMeta.run().uuid(), runUUID, eagerAttributes);
    }

    /**
     * Counts one more processing attempt and says whether the HIT may still be processed.
     * REQUIRES_NEW runs this in a separate transaction, so the increment does not depend on the
     * caller's transaction committing.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean checkAndIncreaseProcessesAttemptCount(Long hitId) {
        int performedAttempts = taskRepository.getHitAttemptsCount(hitId);
        taskRepository.increaseTaskProcessesAttemptCount(hitId);
        // The count is read before the increment, so the first attempt (0 before) is always
        // allowed.
        if (performedAttempts == 0) {
            return true;
        }

        // With a limit of 3, prior attempts 1, 2 and 3 give retries 0, 1 and 2 and are allowed.
        // Prior attempt 4 gives 3 retries, which meets the limit: the run is flagged with a
        // processing issue, an e-mail is sent, and false is returned. The counter was still
        // incremented on that path.
        int performedRetries = performedAttempts - 1;
        int retryLimit = processingRetryService.getMaximumProcessingCountByHitId(hitId);
        if (performedRetries >= retryLimit) {
            runRepository.updateRunProcessingIssueStatusByHit(hitId,  true);
            Run run = taskRepository.getById(hitId).getRun();
            notificationSendingService.sendEmailProcessingIssues(run.getUuid());
            return false;
        }
        return true;
    }

    /**
     * Uses the application-wide maximum processing count, not the per-HIT limit from
     * processingRetryService. It runs read-only in its own transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public Map<Long, List<String>> getProcessableHitsWithWorkers() {
        return taskRepository.getProcessableHitsWithWorkers(applicationPropertiesBean.getMaximumProcessingCount());
    }

    @Override
    public void saveOrUpdate(Collection<AwsHitAssignment> assignment) {
        awsHitAssignmentRepository.saveOrUpdate(assignment);
    }

    @Override
    public void saveOrUpdate(AwsHitAssignment assignment) {
        awsHitAssignmentRepository.saveOrUpdate(assignment);
    }
    /**
     * Loads the assignment and changes its status with no explicit save, so the change depends on
     * the surrounding transaction writing the loaded entity.
     */
    @Override
    public void updateStatus(Long assignmentId, AwsHitAssignmentProcessingStatus status) {
        awsHitAssignmentRepository.getById(assignmentId).setStatus(status);
    }

    @Override
    @Transactional(readOnly = true)
    public AwsHit getByUUID(String uuid) {
        return taskRepository.getByProperty("uuid", uuid, true);
    }

    @Override
    @Transactional(readOnly = true)
    public AwsHit getByUUID(String uuid, String...eagerAttributes) {
        return taskRepository.getEager("uuid", uuid, eagerAttributes);
    }

    @Override
    @Transactional(readOnly = true)
    public AwsHit getHitByRunIdAndIdx(Long runId, Integer index, Boolean onlyWithAnswers) {
        return taskRepository.getByRunIdAndIndex(runId, index, onlyWithAnswers);
    }

    /**
     * The repository fills the same map twice, first for the next HIT and then for the previous
     * one.
     */
    @Override
    public Map<String, String> getPrevNextHits(AwsHit hit, Boolean onlyWithAnswers) {
        Map<String, String> result = new HashMap<>();
        setData(result, true, hit, onlyWithAnswers);
        setData(result, false, hit, onlyWithAnswers);
        return result;
    }

    private void setData(Map<String, String> result, Boolean isNext, AwsHit hit, Boolean onlyWithAnswers) {
        taskRepository.setData(result, isNext, hit, onlyWithAnswers);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(String... runUUIDs) {
        return taskRepository.getHitStatusForRuns(runUUIDs);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<AwsHitProcessingStatusEnum, Long> getHitStatusForRuns(SimpleCriteriaBuilder criteria) {
        return taskRepository.getHitStatusForRuns(criteria);
    }

    /**
     * Loads a HIT by UUID and initializes the run's lazy associations (run, question templates,
     * tags, campaign, campaign maps, step campaign) while the transaction is open, so callers can
     * read them afterwards.
     */
    @Override
    @Transactional(readOnly = true)
    public AwsHit getByHitIdWithDependencies(String uuid) {
        AwsHit awsHit = taskRepository.getByProperty("uuid", uuid, true);
        Run run = awsHit.getRun();
        // Hibernate.initialize forces each proxy or collection to load now. The question and the
        // campaign map may be null, so they are checked before their own associations are
        // initialized.
        Hibernate.initialize(run);
        Question question = run.getQuestion();
        if (question != null) {
            Hibernate.initialize(question.getTemplates());
        }
        Hibernate.initialize(run.getTags());
        Hibernate.initialize(run.getCampaign());
        Hibernate.initialize(run.getCampaign().getCampaignMaps());

        CampaignMap campaignMap = run.getCampaignMap();
        Hibernate.initialize(campaignMap);
        if (campaignMap != null) {
            Hibernate.initialize(campaignMap.getCampaign());
        }
        return awsHit;
    }

    /**
     * Counts only non-gold question rows of the run.
     */
    @Override
    @Transactional(readOnly = true)
    public Long getAwsHitQuestionCount(Long runId) {
        Map<String, Object> map = new HashMap<>();
        map.put("runId", runId);
        map.put("gold", false);
        return awsHitQuestionRepository.countByProperties(map);
    }

    /**
     * Item ids arrive as strings and are turned into Longs for the query. A non-numeric id throws
     * NumberFormatException from Long.valueOf.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AwsHitQuestion> getAwsHitQuestion(Set<String> itemIds, Set<Long> runIds) {
        SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("runId").in(runIds.toArray()))
                .add(SimpleCriteriaBuilder.Expression.forName("itemId")
                        .in(convertToLong(itemIds).toArray()));
        return awsHitQuestionRepository.findAll(builder);
    }

    private Set<Long> convertToLong(Set<String> questionIds) {
      return questionIds.stream().map(Long::valueOf).collect(Collectors.toSet());
    }

    /**
     * A null run id drops the run filter, so the query matches the item id across all runs.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AwsHitQuestion> getAwsHitQuestionsForRunAndQuestionId(Long runId, Long itemId) {
        SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
        if (runId != null) {
            builder.add(SimpleCriteriaBuilder.Expression.forName("runId").eq(runId));
        }
        builder.add(SimpleCriteriaBuilder.Expression.forName("itemId").eq(itemId));
        return awsHitQuestionRepository.findAll(builder);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isMachineRunCompleted(Long runId) {
        return runRepository.isMachineRunCompleted(runId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getHitTypesByRuns(String licenseUUID, boolean sandboxInd, RunStatusEnum... status) {
        return taskRepository.getHitTypesByRuns(licenseUUID, sandboxInd, status);
    }

    /**
     * Bulk-moves processable HITs from SUBMITTED to REVIEWABLE for the sandbox or live side.
     * updateHitsToCompletingStatus does the same from REVIEWING to COMPLETING.
     */
    @Override
    public void updateHitsToReviewableStatus(boolean sandbox) {
        taskRepository.updateProcessableHitsStatus(
                AwsHitProcessingStatusEnum.SUBMITTED, AwsHitProcessingStatusEnum.REVIEWABLE, sandbox);
    }

    @Override
    public void updateHitsToCompletingStatus(boolean sandbox) {
        taskRepository.updateProcessableHitsStatus(
                AwsHitProcessingStatusEnum.REVIEWING, AwsHitProcessingStatusEnum.COMPLETING, sandbox);
    }

    @Override
    @Transactional(readOnly = true)
    public HitSubmissionDataItem getHitSubmissionDataItem(Long id) {
        return submissionDataItemRepository.getById(id);
    }

    /**
     * Both force-end (this method) and pause (the next one) run in their own REQUIRES_NEW
     * transaction, so the bulk status change is independent of the caller's transaction. They
     * return the number of HITs updated.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int doneNotSubmittedByRunId(Long runId) {
        return taskRepository.updateNotSubmittedRunHitsStatus(runId, AwsHitProcessingStatusEnum.FORCE_ENDED);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int pauseNotSubmittedByRunId(Long runId) {
        return taskRepository.updateNotSubmittedRunHitsStatus(runId, AwsHitProcessingStatusEnum.PAUSED);
    }

    /**
     * An empty or null child list returns an empty list without querying the repository.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Long> getOverProcessed(List<Run> allChildren, int maximumProcessingCount) {
        List<Long> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(allChildren)) {
            result.addAll(taskRepository.getOverProcessed(allChildren, maximumProcessingCount));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getOverProcessedHits(Long runId, int maximumProcessingCount) {
        return taskRepository.getOverProcessedHits(runId, maximumProcessingCount);
    }

    /**
     * Sets the status of the HIT linked to an endpoint task. When the task has no HIT, it uses a
     * free HIT of the task's run in one of the given statuses, without linking it to the task.
     * Returns null when neither exists.
     */
    @Override
    public AwsHit updateHitStatusByEndpointTaskId(
            Long endpointTaskId,
            AwsHitProcessingStatusEnum newStatus,
            AwsHitProcessingStatusEnum[] hitStatuses
    ) {
        EndpointTask endpointTask = endpointTaskService.getById(endpointTaskId);
        AwsHit hit = endpointTask.getAwsHit();
        if (hit == null) {
            Long runId = endpointTask.getRun().getId();
            logger.debug("Free HIT retrieval for ET {}", endpointTask);
            hit = taskRepository.getNotLinkedByStatuses(runId, hitStatuses);
            if (hit == null) {
                logger.warn("Cannot find free awsHit for endpointTask {}", endpointTask);
                return null;
            }
        }

        // The previous status is overwritten only on a real change. Setting the same status twice
        // keeps the earlier previous status.
        if (hit.getProcessingStatus() != newStatus) {
            hit.setPrevProcessingStatus(hit.getProcessingStatus());
        }
        hit.setProcessingStatus(newStatus);

        // Only DONE and FORCE_ENDED complete the HIT's assignments. Other statuses leave them as
        // they are.
        if (newStatus == AwsHitProcessingStatusEnum.DONE || newStatus == AwsHitProcessingStatusEnum.FORCE_ENDED) {
            hit.completeAssignments();
        }

        saveOrUpdate(hit);
        return hit;
    }

    /**
     * Unlike updateHitStatusByEndpointTaskId, a free live HIT found here is linked to the endpoint
     * task. When none is found, a warning is logged and null is returned.
     */
    @Override
    public AwsHit getHitByEndpointTaskAndUpdateLink(EndpointTask et) {
        AwsHit result = et.getAwsHit();
        if (result == null) {
            Long runId = et.getRun().getId();
            result = taskRepository.getNotLinkedByStatuses(runId, AwsHitProcessingStatusEnum.LIVE_STATUSES);
            if (result == null) {
                logger.warn("Cannot find active awsHit for endpointTask nativeId={}", et.getNativeId());
            } else {
                endpointTaskService.linkWithHit(et, result);
            }
        }
        return result;
    }

    /**
     * For an unlinked task, takes the first submitted unlinked HIT for the task's native type
     * among runs in the given statuses, and passes it to linkWithHit.
     */
    @Override
    public AwsHit getActiveHitByEndpointTaskAndUpdateLink(EndpointTask et, Set<RunStatusEnum> runStatuses) {
        AwsHit result = et.getAwsHit();
        if (result == null) {
            result = taskRepository.getFirstSubmittedNotLinkedSorted(et.getNativeTypeId(), runStatuses);
            endpointTaskService.linkWithHit(et, result);
        }
        return result;
    }

    @Override
    public void updateNativeType(EndpointTask et, String newNativeTypeId) {
        et.setNativeTypeId(newNativeTypeId);
        endpointTaskService.save(et);
    }

    /**
     * Parks a HIT as PAUSED and clears its sort index. The change is made on the object only;
     * saving is left to the caller or the transaction.
     */
    @Override
    public void pauseHit(AwsHit hit) {
        // An already paused HIT keeps its stored previous status, so resuming it returns to the
        // status it had before the first pause rather than to PAUSED.
        if (AwsHitProcessingStatusEnum.PAUSED != hit.getProcessingStatus()) {
            hit.setPrevProcessingStatus(hit.getProcessingStatus());
        }
        hit.setProcessingStatus(AwsHitProcessingStatusEnum.PAUSED);
        hit.setSortIndex(null);
        logger.debug("Moved #{} to PAUSED state from {}", hit, hit.getPrevProcessingStatus());
    }

    /**
     * One getById per id, in the order given.
     */
    @Override
    public List<AwsHit> getByIdsInCycle(List<Long> hitsIds) {
        List<AwsHit> hits  = new ArrayList<>();
        for (Long activeHitId : hitsIds) {
            hits.add(getById(activeHitId));
        }
        return hits;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getActiveHitIdsByRunId(Long runId, int first, int max) {
        return taskRepository.getActiveHitIdsByRunId(runId, first, max);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getFinishedHitsWithRetractingAssignments(int offset, int limit) {
        return taskRepository.getFinishedHitsWithRetractingAssignments(offset, limit);
    }

    @Override
    protected ITaskRepository getRepository() {
        return taskRepository;
    }

    @Override
    public List<Long> getHitIdsWithNotCheckedAnswers(Long useCaseId, int first, int max) {
        return taskRepository.getHitIdsWithNotCheckedAnswers(useCaseId, first, max);
    }

    /**
     * Restarts the machine HITs that the streamed results updated, using the run's block size and
     * the given status. It then deletes the question rows for the updated items, so their earlier
     * question data is removed. Returns the number of restarted HITs.
     */
    @Override
    public int restartMachineHits(
            TargetStepStreamResults streamedRecordResult,
            Integer runBlockSize,
            AwsHitProcessingStatusEnum newStatus
    ) {
        int updatedHits = taskRepository.restartReadyMachineHits(streamedRecordResult.getUpdatedAwsHitIds(),
                runBlockSize, newStatus);
        awsHitQuestionRepository.deleteByItemIds(streamedRecordResult.getUpdatedItemsIds());
        return updatedHits;
    }

    @Override
    public void resetHitPropagationForRun(String runUuid) {
        taskRepository.resetHitPropagationForRun(runUuid);
        logger.debug("Hit propagation was reset for HITs of run #{}", runUuid);
    }

    /**
     * Writes a disabled marker only when none exists yet for this HIT and worker, so repeated
     * calls do not add duplicate rows.
     */
    @Override
    public void disableHitForWorker(Long hitId, String nativeWorkerId) {
        if (isHitNotDisabled(hitId, nativeWorkerId)) {
            hitDisabledForWorkerRepository.saveOrUpdate(new HitDisabledForWorker(hitId, nativeWorkerId));
        }
    }

    /**
     * Zero or negative run ids are ignored.
     */
    @Override
    public void disableUnsubmittedHitsForRun(Long runID) {
        if (runID > 0) {
            runRepository.disableUnsubmittedHitsForRun(runID);
        }
    }

    @Override
    public void saveHitSubmissionDataItemHistory(HitSubmissionDataItemHistory itemHistory) {
        dataItemHistoryRepository.saveOrUpdate(itemHistory);
    }

    @Override
    @Transactional(readOnly = true)
    public List<HitSubmissionDataItemHistory> getHitSubmissionDataItemHistory(Long itemId) {
        return dataItemHistoryRepository.getListByItemId(itemId);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, HitResultsDTO> findWithAssignmentsOnlyByRunId(Long runId) {
        return taskRepository.findWithAssignmentsOnlyByRunId(runId);
    }

    private boolean isHitNotDisabled(Long hitId, String nativeWorkerId) {
        return hitDisabledForWorkerRepository.getByHitAndWorker(hitId, nativeWorkerId) == null;
    }

    /**
     * Loads each HIT again by id and returns the new instances in the same order. The passed
     * objects are not changed.
     */
    @Override
    public List<AwsHit> reload(List<AwsHit> hits) {
        List<AwsHit> result = new ArrayList<>();
        for (AwsHit hit : hits) {
            AwsHit reloadedHit = getById(hit.getId());
            result.add(reloadedHit);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getActiveHitsByWorkforceId(Long workforceId, boolean sandbox) {
        return taskRepository.getActiveHitsByWorkforceId(workforceId, sandbox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public AwsHit findHitForWorker(EndpointTask task, String workerId, String defaultHitUuid, String assignmentId,
            boolean taskAccepted) {
        // With an endpoint task, the HIT comes from its link (after a removable link is dropped)
        // or from a search. Without a task, the HIT is looked up by defaultHitUuid alone, with no
        // reservation check.
        AwsHit hit;
        if (task != null) {
            // If the link can be removed, the saved task without a HIT is used. The search in
            // getActiveHitByEndpointTask then runs instead of reusing the old link.
            task = unlinkTask(task);
            hit = task.getAwsHit();
            if (hit == null) {
                hit = getActiveHitByEndpointTask(task, workerId, taskAccepted, defaultHitUuid);
            } else {
                logger.debug("Using already linked AwsHit {} for HIT {}", hit.getId(), task.getNativeId());
            }

            // A HIT reserved for another worker is never given out. workerId must be non-null
            // whenever the HIT has a reserved worker.
            if (hit != null && hit.getAssignedWorkerId() != null && !workerId.equals(hit.getAssignedWorkerId())) {
                logger.debug("Only reserved HITs are active for task #{}", task.getNativeId());
                hit = null;
            }
        } else {
            hit = getByUUID(defaultHitUuid);
        }
        return hit;
    }

    /**
     * Drops the task's HIT link only when the endpoint task service allows it, and returns the
     * saved task. In every other case the task is returned unchanged.
     */
    private EndpointTask unlinkTask(EndpointTask task) {
        AwsHit hit = task.getAwsHit();
        if (hit != null && endpointTaskService.isTaskLinkRemovable(task)) {
            logger.debug("Link between task #{} and AwsHit #{} was removed", task.getNativeId(), hit.getId());
            task.setAwsHit(null);
            task = endpointTaskService.save(task);
        }
        return task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateMachineHitsStatusToSubmitted(Long runId) {
        getRepository().updateMachineHitsStatusToSubmitted(runId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getReviewingHits(long lastId, int limit) {
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.add(SimpleCriteriaBuilder.Expression.forName("processingStatus").eq(AwsHitProcessingStatusEnum.REVIEWING));
        // ge includes lastId itself, so passing the id of the last hit already handled returns
        // that hit again. Paging past it needs lastId + 1.
        cr.add(SimpleCriteriaBuilder.Expression.forName("id").ge(lastId));
        cr.setLimit(limit);
        cr.addOrder(SimpleCriteriaBuilder.Expression.forName("id"));
        return taskRepository.getByCriteria(cr);
    }

    /**
     * True when the repository finds no HIT of the run that is not completed, including a run with
     * no HITs.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean hasRunAllHitsCompleted(Long runId) {
        return !taskRepository.hasRunNotCompletedHit(runId);
    }

    @Override
    public void markAdvancedToNextStepHits(Collection<Long> ids, int advancedNextStepCount) {
        taskRepository.markAdvancedToNextStepHits(ids, advancedNextStepCount);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> indexQuestionHitIds(Set<Long> questionIds) {
        return taskRepository.indexQuestionHitIds(questionIds);
    }

    @Override
    @Transactional(readOnly = true)
    public int getActiveHitCountForStreaming(String runUuid) {
        return taskRepository.getActiveHitCountForStreaming(runUuid);
    }

    @Override
    public int markNotAdvancedHitsAsProcessed(Collection<Long> hitIds) {
        return taskRepository.markNotAdvancedHitsAsProcessed(hitIds);
    }

    /**
     * Groups HIT ids by workflow version. HashMultimap drops duplicate ids within one version, and
     * asMap returns a view keyed by version.
     */
    @Override
    public Map<CompositeCampaignVersion, Collection<Long>> indexHitsByFlow(Collection<Long> hitIds) {
        Collection<HitCampaignInfoDto> hitCampaigns = taskRepository.getHitCampaignInfos(hitIds);
        Multimap<CompositeCampaignVersion, Long> res = HashMultimap.create();

        for (HitCampaignInfoDto hitCampaignInfoDto : hitCampaigns) {
            CompositeCampaignVersion version = getHitCampaignVersion(hitCampaignInfoDto);
            res.put(version, hitCampaignInfoDto.getHitId());
        }

        return res.asMap();
    }

    /**
     * Composite campaigns on the new workflow version, and automatically created HITs whatever
     * their execution type, count as NEW_WORKFLOW. Everything else is OLD_WORKFLOW.
     */
    private CompositeCampaignVersion getHitCampaignVersion(HitCampaignInfoDto hitCampaignInfoDto) {
        boolean composite = hitCampaignInfoDto.getExecutionType() == ExecutingTypeEnum.COMPOSITE;
        boolean newWorkflow =
                hitCampaignInfoDto.getCompositeCampaignVersion() == CompositeCampaignVersion.NEW_WORKFLOW;
        boolean autoCreated = hitCampaignInfoDto.getOrigination() == Origination.CREATED_AUTOMATICALLY;

        CompositeCampaignVersion res = CompositeCampaignVersion.OLD_WORKFLOW;
        // && binds before ||, so this reads (composite && newWorkflow) || autoCreated. For
        // example, a non-composite, automatically created HIT is NEW_WORKFLOW.
        if (composite && newWorkflow || autoCreated) {
            res = CompositeCampaignVersion.NEW_WORKFLOW;
        }
        return res;
    }

    @Override
    public Map<String, List<Long>> indexHitsRootRunUuid(Collection<Long> hitIds) {
        return taskRepository.indexHitsByRootRunUuid(hitIds);
    }

    @Override
    public Pair<Long, RunStatusEnum> getHitRunInfo(Long hitId) {
        return taskRepository.getHitRunInfo(hitId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AwsHit> getDoneHitsByRunIds(Set<Long> runIds, int first, int maxResults) {
        return taskRepository.getDoneHitsByRunIds(runIds, first, maxResults);
    }

    /**
     * Returns false only when no run has the UUID. For a root run, every run in its descendant
     * list is completed. For any other run, only that run is completed.
     */
    @Override
    public boolean endTask(String uuid) {
        Run run = runService.getByUUID(uuid);
        if (run == null) {
            return false;
        }
        if (run.getUuid().equals(run.getRootRunUUID())) {
            runService.fillDescedantRuns(Collections.singletonList(run));
            List<Run> descRuns = run.getDescedantRuns();
            for (Run descRun : descRuns) {
                completeRun(descRun);
            }
        } else {
            completeRun(run);
        }
        return true;
    }

    @Override
    public void updateMinimumExecutionDate(Long hitId,  Date releaseDate) {
        taskRepository.updateMinimumExecutionDate(hitId, releaseDate);
    }

    /**
     * Sets the HIT's minimum execution date to the current time, then adds the new input values to
     * its data items. newValues must be non-null, and an empty map skips the data update.
     */
    @Override
    public void resetHitMinimumExecutionDateWithDataUpdate(Long hitId, Map<String, String> newValues) {
        updateMinimumExecutionDate(hitId, new Date());

        if (!newValues.isEmpty()) {
            dataItemService.addInputValues(hitId, newValues);
        }
    }

    /**
     * SUPPORTS joins a caller's transaction when there is one and otherwise runs without a
     * transaction.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Pair<Long, Long> getRunIdAndCampaignIdByHitId(long hitId) {
        return taskRepository.getRunIdAndCampaignIdByHitId(hitId);
    }

    @Override
    public Map<Long, List<Long>> getCrowdToHitMapForDistributeQualification(Long runId, List<Long> crowdIds,
            int batchSize) {
        return hitSubmissionDataItemRepository.getCrowdToHitMapForDistributeQualification(runId,
                crowdIds, batchSize);
    }

    @Override
    public Map<Long, String> loadHitUuids(Collection<Long> hitIds) {
        return taskRepository.loadHitUuids(hitIds);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> fetchExternalFormUrls(List<String> hitUUIDs) {
        return taskRepository.fetchExternalUrls(hitUUIDs);
    }

    /**
     * Checks if view history for given workerId and HIT UUID exists and falls to one, otherwise return new hit.
     */
    private AwsHit getActiveHitByEndpointTask(EndpointTask et, String workerId, boolean taskAccepted,
            String defaultHitUuid) {
        AwsHit result = et.getAwsHit();
        // View history is consulted only when the task has no HIT and has been accepted. In every
        // other case the general search below is used.
        if (result == null && taskAccepted) {
          AwsHitViewHistory lastViewedRecordForWorker =
                  hitViewHistoryRepository.findLastHistoryRecordForWorker(defaultHitUuid, workerId);
            if (lastViewedRecordForWorker != null) {
                AwsHit lastRecordHit = lastViewedRecordForWorker.getHit();
                List<AwsHitViewHistory> allHistoryRecordsForRealHit =
                        hitViewHistoryRepository.findAllHistoryRecordsForRealHit(lastRecordHit.getId());
                boolean hitCanBeAccepted = true;
                for (AwsHitViewHistory awsHitViewHistory : allHistoryRecordsForRealHit) {
                    // A record blocks the HIT when it belongs to another worker, is ACTIVE, and
                    // has not yet expired. A record expiring exactly now still blocks, because the
                    // check is "not before now".
                    boolean blocked =
                            awsHitViewHistory.getStatus() == AwsHitViewHistoryStatus.ACTIVE
                            && (!awsHitViewHistory.getExpirationDate().before(new Date()))
                            && !workerId.equals(awsHitViewHistory.getNativeWorkerId());
                    if (blocked) {
                        hitCanBeAccepted = false;
                        break;
                    }
                }
                EndpointTask endpointTask = lastRecordHit.getEndpointTask();
                // The HIT is reused only when it is free of other endpoint tasks or already
                // belongs to this task.
                hitCanBeAccepted =
                        hitCanBeAccepted && ((endpointTask == null) || et.equals(endpointTask));
                if (hitCanBeAccepted) {
                    result = lastRecordHit;
                }
            }
        }
        // Searches only runs in PROCESSING status for the task's native type.
        if (result == null) {
            List<Long> selectRunIdsWithAvailableHits =
                    taskRepository.selectRunIdsWithAvailableHits(et.getNativeTypeId(),
                            EnumSet.of(RunStatusEnum.PROCESSING));
            result = taskRepository.getFirstSubmittedNotLinkedForWorker(selectRunIdsWithAvailableHits,
                    et.getNativeTypeId(), workerId, et.isRework());
            // When nothing is found and the worker has active view records in those runs, those
            // records are cleared and the same query runs once more. The cleared history is the
            // only thing that changes between the two queries.
            if (result == null) {
                Integer activeWorkerViewedRecordsCount =
                        hitViewHistoryRepository.getActiveWorkerViewedRecordsCount(workerId,
                                selectRunIdsWithAvailableHits);
                if (activeWorkerViewedRecordsCount > 0) {
                    hitViewHistoryRepository.cleanViewedHistoryForWorkerAndRuns(workerId,
                            selectRunIdsWithAvailableHits);
                    result = taskRepository.getFirstSubmittedNotLinkedForWorker(selectRunIdsWithAvailableHits,
                            et.getNativeTypeId(), workerId, et.isRework());
                }
            }
            Object[] logParams = new Object[]{
                    result == null ? null : result.getId(),
                    et.getNativeId(),
                    workerId
            };
            logger.debug("Selected AwsHit {} for HIT {} and worker {} without view history", logParams);
        } else {
            logger.debug("Selected AwsHit {} from view history for HIT {}", result.getId(), et.getNativeId());
        }
        return result;
    }

    private boolean isTrainingBusinessProcess(Run run) {
        return run.getDescription().getAutomationType() == RunAutomationType.TRAIN;
    }
}
