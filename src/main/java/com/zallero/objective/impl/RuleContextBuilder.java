/*
 * Builds the data objects that business rules are evaluated against: a RuleContext for one hit and
 * a chosen set of its assignments, and a PriceRuleContext for a run. prepareRuleContext first
 * fills properties from the question, then adds run-level counts and statistics. It then builds
 * one RuleAssigmentContext per assignment, with license, worker, qualifications, statistics,
 * answer distributions and retraction data. After that it optionally adds previous answers from
 * the parent runs of a recursive run and moderation questions from child runs, calls the context's
 * own prepareRuleContext, and optionally adds worker confidences. Most loads are gated by
 * RuleContentMetadataProvider checks on the rule, so only data the rule uses is queried. The order
 * of steps matters: the run must be set on the context before assignments are added, and
 * previous-answer workers must be filled before confidences are computed.
 */
package com.zallero.objective.impl;

import com.zallero.account.model.License;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.IRuleContextBuilder;
import com.zallero.objective.impl.lazy.LazyWorkerStatsService;
import com.zallero.objective.model.AnswerDistributionRuleContext;
import com.zallero.objective.model.PriceRuleContext;
import com.zallero.objective.model.RegexComparator;
import com.zallero.objective.model.RuleAssigmentContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleContextUtils;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunAttribute;
import com.zallero.requester.model.RunWorkerStatistics;
import com.zallero.requester.model.enums.AnswerValueType;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.workers.AggregatedWorkerStatistics;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IRunWorkerStatisticsService;
import com.zallero.requester.service.sqc.ISqcService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerQualificationService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.worker.model.Worker;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.worker.fitness.IWorkerFitnessService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.primitives.Doubles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.drools.core.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RuleContextBuilder implements IRuleContextBuilder {

    /**
     * Shared singleton that inspects a BusinessRule and reports which data it needs; each optional
     * load in this class asks it first.
     */
    private static final RuleContentMetadataProvider METADATA_PROVIDER = RuleContentMetadataProvider.getInstance();

    private static final Logger logger = LoggerFactory.getLogger(RuleContextBuilder.class);

    /**
     * Collaborators injected by Spring; every query that builds a context goes through these
     * services, and some of them (sqc, data store, worker fitness) are also handed to the context
     * itself.
     */
    @Autowired
    private ISqcService sqcService;

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private IWorkerQualificationService workerQualificationService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRunService runService;

    @Autowired
    private IHitService hitService;

    @Autowired
    private IHitApplicationService hitApplicationService;

    @Autowired
    private IHitDataItemService hitDataItemService;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private IQualificationService qualificationService;

    @Autowired
    private IRunWorkerStatisticsService runWorkerStatisticsService;

    @Autowired
    private IWorkerActivityLogService workerActivityLogService;

    @Autowired
    private ILicenseService licenseService;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private LazyWorkerStatsService lazyStatsService;

    @Autowired
    private IWorkerFitnessService workerFitnessService;

    /**
     * Only URL answers get comparator info: the answer's own options if set, otherwise the
     * predefined URL_DOMAIN regex. Any other type, or a code that AnswerTypeEnum does not
     * recognise, yields null, so no property is written.
     */
    private static Object getComparatorInfo(Answer answer) {
        Object result = null;
        AnswerTypeEnum answerType = AnswerTypeEnum.getValue(answer.getAnswerTypeCode());
        if (answerType != null) {
            switch (answerType) {
                case URL:
                    result = answer.getOptions();
                    if (result == null) {
                        result = RegexComparator.PredefinedRegex.URL_DOMAIN;
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public RuleContext prepareRuleContext(Question question, AwsHit hit,
            Set<AwsHitAssignment> assignments, BusinessRule rule) {
        // Used only in the trace messages; it is an empty string when the hit has no endpoint
        // task.
        String nativeId = hit.getEndpointTask() != null ? hit.getEndpointTask().getNativeId() : "";
        // The arguments are packed into an Object array so that this three-placeholder message
        // goes through SLF4J's varargs form.
        logger.trace("Rule context creation for hit {} ({} , {}) started",
                new Object[]{hit.getUuid(), hit.getId(), nativeId});

        // The rule and the sqc service are fixed at construction; everything after this point is
        // set on the context or put into its property map.
        RuleContext ruleContext = new RuleContext(rule, sqcService);
        ruleContext.setQuestion(question);
        Map<String, Object> properties = ruleContext.getProperties();

        // A positive assignment limit wins; a null or non-positive one falls back to max
        // assignments. For example, limit 0 with max 5 stores 5, while limit 3 with max 5 stores
        // 3.
        if (question.getAssignmentLimit() != null && question.getAssignmentLimit() > 0) {
            properties.put("MAX_ASSIGNMENT_LIMIT", question.getAssignmentLimit());
        } else {
            properties.put("MAX_ASSIGNMENT_LIMIT", question.getMaxAssignments());
        }

        for (Answer answer : question.getAnswers()) {
            Object info = getComparatorInfo(answer);
            if (info != null) {
                // The key is the plain concatenation of the prefix and the answer code, so a URL
                // answer with code "site" gets the key "COMPARATOR_INFOsite".
                properties.put("COMPARATOR_INFO" + answer.getAnswerCode(), info);
            }
            //add answer type for multi value answers
            if (answer.isMultiValue()) {
                // Marks multi-value answers so that later code can read them as MULTIVALUE under a
                // per-answer key built by RuleUtils.
                properties.put(RuleUtils.getAnswerTypeMultivalueProperty(answer.getAnswerCode()),
                        AnswerValueType.MULTIVALUE);
            }
        }

        Run run = hit.getRun();
        // For qualification runs with a constant set of qualified workers, the limit chosen above
        // is overwritten with 1000. The number of qualification tasks is stored for every
        // qualification run, whether or not that flag is set.
        if (run.isQualification()) {
            //constant set of qualified workers: raise the assignment limit
            if (question.getConstQualifiedWorkers()) {
                properties.put("MAX_ASSIGNMENT_LIMIT", 1000);
            }

            properties.put("NUMBER_OF_TASKS_TO_BE_QUALIFIED", question.getQualificationTasks());
        }

        // appendNonAdjudicatedFields reads and rewrites the NON_ADJUDICATED_FIELDS property, so it
        // works on whatever value the context holds at this point.
        if (METADATA_PROVIDER.isAppendNonAdjudicatedFields(rule)) {
            appendNonAdjudicatedFields(question, ruleContext);
        }

        ruleContext.setSandboxInd(hit.getSandboxInd());
        ruleContext.setHit(hit);
        ruleContext.setRun(run);

        // This counts hits of the whole run in status DONE, not only this hit.
        int completeHitCount = hitService.getCountByStatus(run.getId(), AwsHitProcessingStatusEnum.DONE);
        ruleContext.setCompleteHitCount(completeHitCount);

        EndpointTask endpointTask = hit.getEndpointTask();
        // The qualification-requirement supplier and the accuracy-based qualification UUID are set
        // only when the hit has an endpoint task. Otherwise both stay unset on the context.
        if (endpointTask != null) {
            setQualificationRequirementsSupplier(ruleContext, run, endpointTask);
            // The UUID is taken from the run's question, not from the question argument.
            String accuracyBaseQualificationUuid = run.getQuestion()
                    .getAccuracyBasedQualificationUuid();
            ruleContext.setAccuracyBasedQualificationUuid(accuracyBaseQualificationUuid);
        }

        ruleContext.setDataStoreService(dataStoreService);

        // Run-level statistics are loaded before the assignments. addRuleContextAssignments reads
        // the run back from the context, so setRun above must come first.
        fillRuleContextRelatedStatData(ruleContext, rule, run);
        addRuleContextAssignments(hit, assignments, rule, ruleContext);
        // Previous answers must be filled before addWorkerConfidences, because that method reads
        // the previous-answer workers from the context to widen the worker set.
        if (METADATA_PROVIDER.isPrevAnswerForRecursiveRunUsed(rule)) {
            fillPreviousAnswerForRecursiveRun(ruleContext.getRun(), assignments, ruleContext);
        }
        addModerationData(run, hit, rule, ruleContext);
        ruleContext.setWorkerFitnessService(workerFitnessService);
        // The context finishes its own preparation only after all assignments, previous answers,
        // moderation questions and the fitness service have been attached.
        ruleContext.prepareRuleContext();
        // Confidences depend on the global preference; when it is off, no confidence table is set.
        if (preferenceService.isConfidenceCalculationEnable()) {
            addWorkerConfidences(assignments, ruleContext);
        }

        // This counts every assignment on the hit, which can differ from the size of the
        // assignments argument.
        ruleContext.setTotalAssignmentCount(hit.getAwsHitAssignments().size());

        logger.trace("Rule context creation for hit {} ({} , {}) finished",
                new Object[]{hit.getUuid(), hit.getId(), nativeId});
        return ruleContext;
    }

    @Override
    public PriceRuleContext preparePriceRuleContext(Run run, BusinessRule rule) {
        PriceRuleContext context = new PriceRuleContext(rule);
        context.setRun(run);
        context.setDataStoreService(dataStoreService);
        Collection<RunAttribute> attributes = run.getDescription().getAttributes();
        Map<String, Object> attrMap = RunUtils.getRunAttributesMap(attributes);
        context.getProperties().putAll(attrMap);
        return context;
    }

    /**
     * The crowd id is read now, so the endpoint task must have a crowd when the context is built.
     * Suppliers.memoize runs the query at most once, on the first get, and returns that same set
     * on later calls.
     */
    private void setQualificationRequirementsSupplier(RuleContext ruleContext, final Run run, EndpointTask endpointTask) {
        final Long crowdId = endpointTask.getCrowd().getId();
        Supplier<Set<QualificationRequirement>> reqSupplier = Suppliers.memoize(new Supplier<Set<QualificationRequirement>>() {
            @Override
            public Set<QualificationRequirement> get() {
                Set<QualificationRequirement> actualQualificationRequirementsForCrowd
                        = qualificationService.getQualificationRequirementsByRunAndCrowd(
                                run.getId(), crowdId);
                return actualQualificationRequirementsForCrowd;
            }
        });
        ruleContext.setQualificationRequirementsSupplier(reqSupplier);
    }

    /**
     * Confidences are requested for the current and historical workers, limited to the answer
     * codes that the assignments mark for checking. The context receives both the table and its
     * row-map view of the same data.
     */
    private void addWorkerConfidences(Set<AwsHitAssignment> assignments, RuleContext ruleContext) {
        Set<String> workerNativeIds = getWorkerIdsForConfidenceEstimation(assignments, ruleContext);
        Set<String> checkableAnswerCodes = getCheckableAnswerCodes(assignments);

        // This needs the run's question and its work setting to be present.
        Long workSettingId = ruleContext.getRun().getQuestion().getWorkSetting().getId();

        Table<String, String, Double> workerAccuracies
                = workerService.getWorkerConfidences(workSettingId,
                        workerNativeIds, checkableAnswerCodes);
        ruleContext.setWorkerConfidences(workerAccuracies.rowMap());
        ruleContext.setWorkerConfidencesTable(workerAccuracies);
    }

    /**
     * Answer codes come from each checkable answer's form input name, resolved against the
     * question of that assignment's run. The set collapses duplicates across assignments.
     */
    private Set<String> getCheckableAnswerCodes(Set<AwsHitAssignment> assignments) {
        Set<String> checkableAnswerCodes = new HashSet<>();
        for (AwsHitAssignment assignment : assignments) {
            List<AwsHitAssignmentAnswer> checkableAnswers = assignment.getAnswersToCheck();
            Question question = assignment.getAwsHit().getRun().getQuestion();
            for (AwsHitAssignmentAnswer assignmentAnswer : checkableAnswers) {
                String answerCode = AnswerUtils.extractAnswerCode(assignmentAnswer.getFormInputName(), question);
                checkableAnswerCodes.add(answerCode);
            }
        }
        return checkableAnswerCodes;
    }

    /**
     * Returns combined set of workers for purpose of confidence estimation:
     * the workers of the current assignments plus all historical workers that
     * have answers on the related questions.
     *
     * @param assignments assignments for workers which must be treated
     */
    private Set<String> getWorkerIdsForConfidenceEstimation(Set<AwsHitAssignment> assignments, RuleContext ruleContext) {
        // A worker who is both on a current assignment and in the history appears only once,
        // because both sources feed one set.
        Set<String> workerNativeIds = new HashSet<>();
        for (AwsHitAssignment assignment : assignments) {
            workerNativeIds.add(assignment.getWorkerNativeId());
        }
        // The map is keyed by form input name, and each multimap maps an answer value to worker
        // ids. Only the worker ids, the multimap values, are collected; they are filled by
        // fillPreviousAnswerForRecursiveRun.
        Map<String, Multimap<String, String>> previousAnswerWorkers = ruleContext.getPreviousAnswerWorkers();
        for (Multimap<String, String> value : previousAnswerWorkers.values()) {
            workerNativeIds.addAll(value.values());
        }
        return workerNativeIds;
    }

    private void addRuleContextAssignments(AwsHit hit, Set<AwsHitAssignment> assignments,
            BusinessRule rule,
            RuleContext ruleContext) {
        Run run = ruleContext.getRun();
        // Whether the run has any qualification requirements is checked once per hit and passed to
        // every assignment context.
        boolean qualificationRequirementsUsed = CollectionUtils.isNotEmpty(
                qualificationService.getQualificationRequirementsByRun(run));
        //optimization for queries to licence
        Map<String, License> licenseCache = new HashMap<>();
        for (AwsHitAssignment assignment : assignments) {
            if (!licenseCache.containsKey(assignment.getLicenseUUID())) {
                License license = licenseService.getByUUID(assignment.getLicenseUUID(), true);
                if (license == null) {
                    // One unknown license stops the whole context build before any assignment
                    // context is created.
                    throw new RuntimeException(String.format(
                            "Cannot find license by uuid #%s for assignment #%s",
                            assignment.getLicenseUUID(), assignment.getId()));
                }
                licenseCache.put(assignment.getLicenseUUID(), license);
            }
        }

        // The second pass runs only after every license has been resolved. Each assignment gets
        // its worker from createOrReturnWorkerWithQualifications, using the hit's sandbox flag.
        for (AwsHitAssignment assignment : assignments) {
            License license = licenseCache.get(assignment.getLicenseUUID());
            Worker worker = workerService.createOrReturnWorkerWithQualifications(assignment.
                    getWorkerNativeId(),
                    license, hit.getSandboxInd());
            RuleAssigmentContext ruleAssigmentContext = this.
                    createRuleAssignmentContent(assignment, rule, worker,
                            run, qualificationRequirementsUsed);
            ruleContext.addAssignments(ruleAssigmentContext);
        }
        //add common data to contexts
        addAdditionalDataToContexts(ruleContext, rule);
    }

    /**
     * When the rule uses aggregated statistics, every worker of the run is loaded, with their
     * response times and run-lifetime statistics. Each assignment's worker is then compared with
     * all the other workers. This costs two queries per run worker plus one per assignment.
     */
    private void addAdditionalDataToContexts(RuleContext ruleContext, BusinessRule rule) {
        List<RuleAssigmentContext> ruleAssigmentContexts = ruleContext.getAssignments();
        Run run = ruleContext.getRun();
        if (METADATA_PROVIDER.isAggregatedWorkerStatisticsUsed(rule)) {
            //load workers for run list
            List<Worker> workers = workerService.getWorkersForRuns(Arrays.asList(run.getUuid()));
            Map<String, List<Integer>> workerResponseTimes = new HashMap<>();
            Map<String, BaseWorkerStatistics> workerRunStatistics = new HashMap<>();
            for (Worker worker : workers) {
                String nativeWorkerId = worker.getNativeWorkerId();
                List<Integer> responseTimes = workerActivityLogService.
                        getTaskResponseTimes(run.getUuid(), nativeWorkerId);
                workerResponseTimes.put(nativeWorkerId, responseTimes);
                //get for life time
                BaseWorkerStatistics runStatistics
                        = workerService.getWorkerStatistics(null, run.getUuid(),
                                worker.getNativeWorkerId(),
                                RuleContentMetadataProvider.DistributionTime.RunLifetime.days, false);
                workerRunStatistics.put(nativeWorkerId, runStatistics);
            }
            for (RuleAssigmentContext ruleAssigmentContext : ruleAssigmentContexts) {
                String nativeWorkerId = ruleAssigmentContext.getWorker().getNativeWorkerId();
                // Others are all run workers whose native id differs from this assignment's
                // worker.
                Set<String> otherWorkerIds = getOtherNativeWorkerIds(workers, nativeWorkerId);
                AggregatedWorkerStatistics aggregatedWorkerStatistics
                        = ruleAssigmentContext.getAggregatedWorkerStatistics();

                List<Integer> otherWorkerResponseTimes = new ArrayList<>();
                List<Double> otherWorkerTaskGoldAccuracies = new ArrayList<>();
                int otherWorkerGoldAnswerCount = 0;
                for (String otherWorkerId : otherWorkerIds) {
                    // The lookup always finds an entry, because the ids of other workers come from
                    // the same list that filled this map.
                    otherWorkerResponseTimes.addAll(workerResponseTimes.get(otherWorkerId));
                    BaseWorkerStatistics workerTaskStatistics
                            = workerRunStatistics.get(otherWorkerId);
                    Integer workerGoldAnswers = workerTaskStatistics.getTotalGold();
                    // Only workers with at least one gold answer count towards gold accuracy. For
                    // example, worker A with 4 golds at 0.75 and worker B with 0 golds give a list
                    // of just 0.75 and a gold count of 4.
                    if (workerGoldAnswers > 0) {
                        otherWorkerTaskGoldAccuracies.add(workerTaskStatistics.getGoldAccuracy());
                        otherWorkerGoldAnswerCount += workerGoldAnswers;
                    }
                }
                Long numberOfTasksExcludingCurrent
                        = workerActivityLogService.getNumberOfTasksExcludingAssignment(run.
                                getUuid(), nativeWorkerId,
                                ruleAssigmentContext.getAssignment().getAssignmentId());
                aggregatedWorkerStatistics.setTotalTaskCountExcludingCurrent(
                        numberOfTasksExcludingCurrent.intValue());
                // The median is taken over the pooled response times of all other workers, and the
                // answer count is the size of that pool.
                aggregatedWorkerStatistics.
                        setOtherWorkersTaskResponseTimeMedian(
                                RuleContextUtils.getTimeMedian90(otherWorkerResponseTimes));
                aggregatedWorkerStatistics.setOtherWorkersAnswerCount(otherWorkerResponseTimes.
                        size());
                // The worker's own median is computed from their own response times only.
                long workerTaskResponseTimeMedian
                        = RuleContextUtils.getTimeMedian(workerResponseTimes.get(nativeWorkerId));
                aggregatedWorkerStatistics.setWorkerTaskResponseTimeMedian(
                        workerTaskResponseTimeMedian);
                // If no other worker has gold answers, neither the gold median nor the gold count
                // is set.
                if (!otherWorkerTaskGoldAccuracies.isEmpty()) {
                    double goldAccuracyMedian
                            = RuleContextUtils.calculateMedian(Doubles.
                                    toArray(otherWorkerTaskGoldAccuracies));
                    aggregatedWorkerStatistics.setOtherWorkersGoldAccuracyMedian(goldAccuracyMedian);
                    aggregatedWorkerStatistics.setOtherWorkersGoldAnswerCount(
                            otherWorkerGoldAnswerCount);
                }

            }
        }

    }

    /**
     * Returns the distinct native ids of the given workers other than the one passed. Repeated
     * workers collapse in the set.
     */
    private Set<String> getOtherNativeWorkerIds(List<Worker> workers, String nativeWorkerId) {
        Set<String> nativeWorkerIds = new HashSet<>();
        for (Worker worker : workers) {
            if (!nativeWorkerId.equals(worker.getNativeWorkerId())) {
                nativeWorkerIds.add(worker.getNativeWorkerId());
            }
        }
        return nativeWorkerIds;
    }

    /**
     * Runs only for moderation rules, and only when the run has a step identity and child runs.
     * For every moderation descendant run and every question of this hit, it finds the questions
     * in that run for the same data item and adds the last one found.
     */
    private void addModerationData(Run run, AwsHit hit, BusinessRule rule, RuleContext ruleContext) {
        if (METADATA_PROVIDER.isModerationRule(rule)) {
            if (run.getStepIdentity() != null && run.getChildrenRunUUID() != null) {
                Set<AwsHitQuestion> questionsToBeModerated = hit.getAwsHitQuestions();
                List<Run> moderationRuns = new ArrayList<>();
                fillModerationChildRuns(Collections.singletonList(run), moderationRuns);
                for (Run moderationRun : moderationRuns) {
                    for (AwsHitQuestion q : questionsToBeModerated) {
                        Long dataItemId = q.getItemId();
                        List<AwsHitQuestion> nextQuestions;
                        // Campaigns on the new workflow look up related questions through the hit
                        // data item service; all other versions look them up through the hit
                        // service by run and item id.
                        if (run.getCampaign().getCompositeCampaignVersion()
                                != CompositeCampaignVersion.NEW_WORKFLOW) {
                            nextQuestions = hitService.getAwsHitQuestionsForRunAndQuestionId(
                                    moderationRun.getId(),
                                    dataItemId);
                        } else {
                            nextQuestions = hitDataItemService.
                                    getRelatedQuestionForRun(moderationRun.getId(), dataItemId);
                        }

                        // Only the last element of the returned list is used, so which question is
                        // chosen depends on the order in which the service returns them.
                        if (!nextQuestions.isEmpty()) {
                            AwsHitQuestion moderationQuestion = nextQuestions.get(nextQuestions.
                                    size() - 1);
                            ruleContext.addModerationQuestion(moderationQuestion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the child runs level by level. The child UUIDs are a comma-separated string, and only
     * moderation runs are collected and descended into, so a non-moderation child and everything
     * below it are skipped. For example, if A's children are "B,C" with only B a moderation step,
     * the result is [B] and the next level is B's children.
     */
    private void fillModerationChildRuns(List<Run> runs, List<Run> result) {
        List<Run> nextLevel = new ArrayList<>();
        for (Run run : runs) {
            if (run.getChildrenRunUUID() != null) {
                StringTokenizer tkn = new StringTokenizer(run.getChildrenRunUUID(), ",");
                while (tkn.hasMoreElements()) {
                    // The loop variable is reused for the child run. The tokenizer already holds
                    // the parent's child list, so iteration continues over that list.
                    run = runService.getByUUID(tkn.nextToken());
                    if (isModerationStep(run)) {
                        // A run reachable along two paths is added to the result once, as judged
                        // by Run's equals, but it is still queued for the next level each time.
                        if (!result.contains(run)) {
                            result.add(run);
                        }
                        nextLevel.add(run);
                    }
                }
            }
        }
        if (!nextLevel.isEmpty()) {
            fillModerationChildRuns(nextLevel, result);
        }
    }

    private boolean isModerationStep(Run run) {
        return checkModerationFlag(run.getCampaignMap());
    }

    /**
     * True only when the map, its campaign and the campaign's question all exist, the campaign is
     * not a machine campaign, and the moderation flag is TRUE. A null flag counts as false.
     */
    private boolean checkModerationFlag(CampaignMap campaignMap) {
        boolean result = false;
        if (campaignMap != null && campaignMap.getCampaign() != null && !campaignMap.getCampaign().
                isMachine() && campaignMap.getCampaign().getQuestion() != null) {
            result = Boolean.TRUE.
                    equals(campaignMap.getCampaign().getQuestion().getModerationFlag());
        }
        return result;
    }

    /**
     * Adds the codes of answers flagged as not used in adjudication to the existing delimited
     * list. For example, existing "a" with delimiter "," and flagged answers b and c gives "a,",
     * then "a,b,c,", which is trimmed to "a,b,c".
     */
    private void appendNonAdjudicatedFields(Question question, RuleContext ruleContext) {
        //append question items which should not be adjudicated
        List<Answer> answers = question.getAnswers();
        String nonAdjudicatedFields
                = (String) ruleContext.getProperty("NON_ADJUDICATED_FIELDS");
        String delimiter = (String) ruleContext
                .getProperty("NON_ADJUDICATED_FIELDS_DELIMITER");
        StringBuilder buffer = new StringBuilder(nonAdjudicatedFields);
        // The delimiter is added after a non-empty existing value so that appended codes stay
        // separated from it.
        if (!StringUtils.isEmpty(nonAdjudicatedFields)) {
            buffer.append(delimiter);
        }
        for (Answer answer : answers) {
            if (answer.isDoNotUseInAdjudication()) {
                buffer.append(answer.getAnswerCode()).append(delimiter);
            }
        }
        // This drops the final character, which is the trailing delimiter. With an existing "a"
        // and no flagged answers, "a," becomes "a".
        if (buffer.length() > 0) {
            //remove last delimiter if value exists
            buffer.deleteCharAt(buffer.length() - 1);
        }
        ruleContext.getProperties().put("NON_ADJUDICATED_FIELDS", buffer.toString());
    }

    /**
     * Runs only from the second recursion onward. Keyed by form input name, it collects weighted
     * answer lists, joined approved values, the maximum total answers, and answer-to-worker
     * multimaps from the direct parent run's questions. Assignment counts, in contrast, are summed
     * over the whole ancestor chain.
     */
    private void fillPreviousAnswerForRecursiveRun(Run run,
            Collection<AwsHitAssignment> assignments,
            RuleContext rc) {
        if (run.getRecursiveCount() > 1) {
            Map<String, List<String>> previousAnswers = new HashMap<String, List<String>>();
            Map<String, Integer> prevAnswerCount = new HashMap<String, Integer>();
            Map<String, String> prevApprovedAnswers = new HashMap<String, String>();
            Map<String, Multimap<String, String>> previousAnswerWorkers = Maps.newHashMap();
            Set<String> questionIds = calculateListOfQuestions(assignments);
            Run parentRun = runService.getByUUID(run.getParentRunUUID());
            Map<String, Integer> prevAssignmentCount
                    = calculatePrevAssignmentCounts(parentRun, questionIds);
            // Answers are read only from the direct parent run, even though assignment counts
            // cover every ancestor.
            Set<Long> parentUuid = Collections.singleton(parentRun.getId());
            List<AwsHitQuestion> parentQuestions
                    = hitService.getAwsHitQuestion(questionIds, parentUuid);
            for (AwsHitQuestion q : parentQuestions) {
                for (AwsHitQuestionItem answerItem : q.getQuestionItems()) {
                    // Only items marked for answer checking contribute; the others are ignored.
                    if (answerItem.isToCheckAnswer()) {
                        String formInputName = answerItem.getFormInputName();
                        // The delimiter is resolved per form input name from the context's
                        // multi-value settings and is used to join approved values.
                        String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(formInputName,
                                rc);
                        List<String> answers = previousAnswers.get(formInputName);
                        Multimap<String, String> answerWorkers
                                = previousAnswerWorkers.get(formInputName);
                        // The first item seen for a form input name creates its list and multimap,
                        // and fixes its max-total-answers value; later items with the same name do
                        // not change that value.
                        if (answers == null) {
                            answers = new ArrayList<String>();
                            previousAnswers.put(formInputName, answers);
                            prevAnswerCount.put(formInputName, answerItem.getMaxTotalAnswers());

                            answerWorkers = HashMultimap.create();
                            previousAnswerWorkers.put(formInputName, answerWorkers);
                        }
                        for (AwsHitQuestionAnswerItem answer : answerItem.getAnswerItems()) {
                            String formInputValue = answer.getFormInputValue();
                            // Approved values are joined in encounter order. For example, "x" then
                            // "y" with delimiter "|" gives "x|y".
                            if (answer.getStatus()) {
                                if (!prevApprovedAnswers.containsKey(formInputName)) {
                                    prevApprovedAnswers.put(formInputName, formInputValue);
                                } else {
                                    prevApprovedAnswers.put(formInputName, prevApprovedAnswers.
                                            get(formInputName) + delimeter + formInputValue);
                                }
                            }
                            // Confidence sets how many copies of the value go into the list: 0
                            // adds one copy, 3 adds three copies, and a negative value adds none.
                            if (answer.getConfidence() == 0) {
                                answers.add(formInputValue);
                            } else {
                                for (int i = 0; i < answer.getConfidence(); i++) {
                                    answers.add(formInputValue);
                                }
                            }
                            // Every worker id of the answer is linked to its value; HashMultimap
                            // keeps each value-worker pair only once.
                            answerWorkers.putAll(formInputValue,
                                    answer.getWorkerNativeIds());

                        }
                    }
                }
            }
            rc.setPrevApprovedAnswers(prevApprovedAnswers);
            rc.setPrevAssignmentCount(prevAssignmentCount);
            rc.setPreviousAnswers(previousAnswers);
            rc.setPrevAnswerCount(prevAnswerCount);
            rc.setPreviousAnswerWorkers(previousAnswerWorkers);
        }
    }

    /**
     * Collects the ids of the parent run and every ancestor, then sums assignment counts per data
     * item across all those runs. For example, item 42 with 3 assignments in the parent and 2 in
     * the grandparent maps "42" to 5.
     */
    private Map<String, Integer> calculatePrevAssignmentCounts(Run parentRun,
            Set<String> questionIds) {
        Map<String, Integer> prevAssignmentCount = new HashMap<String, Integer>();
        Set<Long> runIds = new HashSet<Long>();
        runIds.add(parentRun.getId());
        //walk up the chain of ancestor runs
        while (parentRun.getParentRunUUID() != null) {
            // Each ancestor costs two lookups: its id for the query, then the run itself to
            // continue the walk upward.
            runIds.add(runService.getIdByUuid(parentRun.getParentRunUUID()));
            parentRun = runService.getByUUID(parentRun.getParentRunUUID());
        }
        List<AwsHitQuestion> allPrevQuestions = hitService.getAwsHitQuestion(questionIds, runIds);
        for (AwsHitQuestion q : allPrevQuestions) {
            Integer assignmentCount
                    = prevAssignmentCount.get(q.getItemId().toString());
            if (assignmentCount == null) {
                assignmentCount = q.getAssignmentCount();
            } else {
                assignmentCount += q.getAssignmentCount();
            }
            prevAssignmentCount.put(q.getItemId().toString(), assignmentCount);
        }
        return prevAssignmentCount;
    }

    /**
     * Gathers the identifiers of every answer marked for checking across the assignments. Null
     * identifiers are skipped and duplicates collapse.
     */
    private Set<String> calculateListOfQuestions(Collection<AwsHitAssignment> assignments) {
        Set<String> questionId = new HashSet<String>();
        for (AwsHitAssignment assignment : assignments) {
            for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
                String id = answer.getIdentifier();
                if (id != null) {
                    questionId.add(id);
                }
            }
        }
        return questionId;
    }

    private RuleAssigmentContext createRuleAssignmentContent(AwsHitAssignment assignment,
            BusinessRule rule, Worker worker, Run run, boolean qualificationRequirementsUsed) {
        RuleAssigmentContext ruleAssigmentContext = new RuleAssigmentContext(assignment, worker);
        boolean workerQualificationUsed = METADATA_PROVIDER.isWorkerQualificationUsed(rule);
        // The crowd comes from the assignment's own hit endpoint task and supplies both the
        // qualification sync and the license for the scores.
        Crowd crowd = assignment.getAwsHit().getEndpointTask().getCrowd();
        if (workerQualificationUsed || qualificationRequirementsUsed) {
            //check whether required by run qualifications has been synchronized for crowd and add to worker
            //required
            hitApplicationService.updateRequiredAndNotSyncedQualifications(run, worker, crowd);
        }
        if (workerQualificationUsed) {
            String licenseUuid = crowd.getLicense().getUuid();
            // Scores are read per worker, sandbox flag and crowd license; each entry becomes a
            // current qualification on the assignment context.
            Map<String, Integer> qualificationScores
                    = workerQualificationService.getWorkerQualificationScores(
                            worker.getId(),
                            run.isSandboxInd(), licenseUuid);
            for (Map.Entry<String, Integer> entry : qualificationScores.entrySet()) {
                ruleAssigmentContext.addCurrentQualification(entry.getKey(), entry.getValue());
            }
        }
        addWorkerStatistics(rule, worker.getNativeWorkerId(), run, ruleAssigmentContext);
        addAnswerDistribution(rule, worker.getNativeWorkerId(), run, ruleAssigmentContext);
        //load worker run statistics
        RunWorkerStatistics runWorkerStatistics
                = runWorkerStatisticsService.getByRunAndWorker(run.getId(),
                        worker.getNativeWorkerId());
        // The existence of a run statistics row for this worker is what marks them as retracted;
        // the rounds and tasks retracted are copied from that row.
        if (runWorkerStatistics != null) {
            ruleAssigmentContext.setWorkerRetracted(true);
            ruleAssigmentContext.setRetractedRounds(runWorkerStatistics.getRoundsRetracted());
            ruleAssigmentContext.setRetractedTasks(runWorkerStatistics.getTasksRetracted());
        }
        return ruleAssigmentContext;
    }

    private void addWorkerStatistics(BusinessRule rule, String nativeWorkerId,
            Run run, RuleAssigmentContext ruleAssigmentContext) {
        // For each distribution time that the rule uses, the scope picks the query: worker-wide,
        // per campaign through a supplier, or per work setting. Run scope is checked separately
        // from that chain, so one time can add both a scope entry and a run entry under the same
        // name.
        for (RuleContentMetadataProvider.DistributionTime time : RuleContentMetadataProvider.DistributionTime.values()) {
            if (METADATA_PROVIDER.isStatisticUsed(rule, time)) {

                boolean loadQualificationStatistics
                        = METADATA_PROVIDER.isQualificationStatisticsUsed(rule,
                                time);
                BaseWorkerStatistics workerStatistics;
                int lastDays = time.days;
                String distributionTime = time.name();
                if (time.isWorkerScope()) {
                    workerStatistics = workerService.getWorkerStatistics(null, null, nativeWorkerId,
                            lastDays, loadQualificationStatistics);
                    ruleAssigmentContext.addStatisticData(distributionTime, workerStatistics);
                } else if (time.isCampaignScope()) {
                    BaseWorkerStatistics campaignStats = createCampaignStats(nativeWorkerId, run,
                            loadQualificationStatistics, lastDays);
                    ruleAssigmentContext.addStatisticData(distributionTime, campaignStats);
                } else if (time.isUsecaseScope()) {
                    Long workSettingId = null;
                    Question question = run.getQuestion();
                    // The work setting id stays null when the question or its work setting is
                    // missing, and null is passed on to the query.
                    if (question != null) {
                        workSettingId = question.getWorkSetting() != null
                                ? question.getWorkSetting().getId() : null;
                    }
                    BaseWorkerStatistics ucStats = workerService.getWorkerStatisticsByWorkSetting(
                            workSettingId, nativeWorkerId, lastDays);
                    ruleAssigmentContext.addStatisticData(distributionTime, ucStats);
                }

                if (time.isRunScope()) {
                    BaseWorkerStatistics runStats
                            = createRunStats(nativeWorkerId, run, loadQualificationStatistics,
                                    lastDays);
                    ruleAssigmentContext.addStatisticData(distributionTime, runStats);
                }
            }
        }

    }

    /**
     * Runs that cannot contain golds and are not qualification runs get their statistics through a
     * supplier given to LazyWorkerStatsService; the others are queried right away.
     */
    private BaseWorkerStatistics createRunStats(final String nativeWorkerId, final Run run,
            final boolean loadQualificationStatistics, final int lastDays) {
        BaseWorkerStatistics runStats;
        if (!run.mayContainGolds() && !run.isQualification()) {
            runStats = createLazyRunStats(nativeWorkerId, run, loadQualificationStatistics,
                    lastDays);
        } else {
            runStats = workerService.getWorkerStatistics(null, run.getUuid(),
                    nativeWorkerId, lastDays,
                    loadQualificationStatistics);
        }
        return runStats;
    }

    private BaseWorkerStatistics createLazyRunStats(final String nativeWorkerId, final Run run,
            final boolean loadQualificationStatistics, final int lastDays) {
        // The supplier captures the worker, run, window and qualification flag, so that a later
        // get issues the same query as the direct branch.
        Supplier<BaseWorkerStatistics> statsSupplier = new Supplier<BaseWorkerStatistics>() {
            @Override
            public BaseWorkerStatistics get() {
                return workerService.getWorkerStatistics(null, run.getUuid(),
                        nativeWorkerId, lastDays,
                        loadQualificationStatistics);
            }
        };
        BaseWorkerStatistics lazyStats = lazyStatsService.create(statsSupplier, false);
        return lazyStats;
    }

    private BaseWorkerStatistics createCampaignStats(final String nativeWorkerId, final Run run,
            final boolean loadQualificationStatistics, final int lastDays) {
        // The campaign id is read now, when the supplier is built, rather than inside get.
        final Long campaignId = run.getCampaign().getId();
        Supplier<BaseWorkerStatistics> statsSupplier = new Supplier<BaseWorkerStatistics>() {
            @Override
            public BaseWorkerStatistics get() {
                return workerService.getWorkerStatistics(campaignId, null, nativeWorkerId,
                        lastDays, loadQualificationStatistics);
            }
        };
        BaseWorkerStatistics lazyStats = lazyStatsService.create(statsSupplier, true);
        return lazyStats;
    }

    /**
     * The four maps start empty and carry over between iterations; each matched scope overwrites
     * all four. One AnswerDistributionRuleContext is stored per used time, keyed by the time's
     * name.
     */
    private void addAnswerDistribution(BusinessRule rule, String nativeWorkerId, Run run,
            RuleAssigmentContext ruleAssigmentContext) {
        Map<String, Integer> answers = Collections.emptyMap();
        Map<String, Integer> goldAnswers = Collections.emptyMap();
        Map<String, Integer> approved = Collections.emptyMap();
        Map<String, Integer> rejected = Collections.emptyMap();
        for (RuleContentMetadataProvider.DistributionTime time : RuleContentMetadataProvider.DistributionTime.values()) {
            if (METADATA_PROVIDER.isAnswerDistributionStatisticUsed(rule, time)) {
                int lastDays = time.days;
                if (time.isWorkerScope()) {
                    // The same distribution query, with the flag false and then true, fills
                    // answers and goldAnswers. The gold distribution query, filtered to APPROVED
                    // and then REJECTED assignments, fills approved and rejected.
                    answers = workerService.getAnswerDistributionStatistic(nativeWorkerId,
                            null, null, false, lastDays);
                    goldAnswers = workerService.getAnswerDistributionStatistic(nativeWorkerId,
                            null, null, true, lastDays);
                    approved = workerService.getGoldAnswerDistributionStatistic(nativeWorkerId,
                            null, null, lastDays, AwsHitAssignmentProcessingStatus.APPROVED);
                    rejected = workerService.getGoldAnswerDistributionStatistic(nativeWorkerId,
                            null, null, lastDays, AwsHitAssignmentProcessingStatus.REJECTED);
                } else if (time.isRunScope()) {
                    // Run scope passes the run id with a null campaign id; campaign scope below
                    // does the reverse.
                    answers = workerService.getAnswerDistributionStatistic(nativeWorkerId,
                            run.getId(), null, false, lastDays);
                    goldAnswers = workerService.getAnswerDistributionStatistic(nativeWorkerId,
                            run.getId(), null, true, lastDays);
                    approved = workerService.getGoldAnswerDistributionStatistic(nativeWorkerId, run.
                            getId(), null, lastDays, AwsHitAssignmentProcessingStatus.APPROVED);
                    rejected = workerService.getGoldAnswerDistributionStatistic(nativeWorkerId, run.
                            getId(), null, lastDays, AwsHitAssignmentProcessingStatus.REJECTED);
                } else if (time.isCampaignScope()) {
                    answers = workerService.getAnswerDistributionStatistic(nativeWorkerId,
                            null, run.getCampaign().getId(), false, lastDays);
                    goldAnswers = workerService.getAnswerDistributionStatistic(nativeWorkerId,
                            null, run.getCampaign().getId(), true, lastDays);
                    approved = workerService.getGoldAnswerDistributionStatistic(nativeWorkerId, null,
                            run.getCampaign().getId(), lastDays,
                            AwsHitAssignmentProcessingStatus.APPROVED);
                    rejected = workerService.getGoldAnswerDistributionStatistic(nativeWorkerId, null,
                            run.getCampaign().getId(), lastDays,
                            AwsHitAssignmentProcessingStatus.REJECTED);
                } else if (time.isUsecaseScope()) {
                    Long workSettingId = null;
                    Question question = run.getQuestion();
                    // The work setting id stays null unless both the question and its work setting
                    // exist.
                    if (question != null && question.getWorkSetting() != null) {
                        workSettingId = question.getWorkSetting().getId();
                    }
                    answers = workerService.getAnswerDistributionWorkSettingStatistic(nativeWorkerId,
                            workSettingId, false, lastDays);
                    goldAnswers = workerService.getAnswerDistributionWorkSettingStatistic(nativeWorkerId,
                            workSettingId, true, lastDays);
                    approved = workerService.getGoldAnswerDistributionWorkSettingStatistic(nativeWorkerId,
                            workSettingId, lastDays,
                            AwsHitAssignmentProcessingStatus.APPROVED);
                    rejected = workerService.getGoldAnswerDistributionWorkSettingStatistic(nativeWorkerId,
                            workSettingId, lastDays,
                            AwsHitAssignmentProcessingStatus.REJECTED);
                }
                AnswerDistributionRuleContext answerDistribution = new AnswerDistributionRuleContext(
                        answers, goldAnswers, approved, rejected);
                ruleAssigmentContext.addAnswerDistribution(time.name(), answerDistribution);
            }
        }
    }

    /**
     * Four independent statistics, each loaded only when the rule uses it. Campaign-level ones are
     * queried by campaign id and run-level ones by run UUID.
     */
    private void fillRuleContextRelatedStatData(RuleContext ruleContext, BusinessRule rule,
            Run run) {
        if (METADATA_PROVIDER.isCampaignResponseTimeUsed(rule)) {
            ruleContext.setCampaignResponseTime(workerService.
                    getWorkerCampaignResponseTimeStatistic(run.getCampaign().getId()));
        }
        if (METADATA_PROVIDER.isRunResponseTimeUsed(rule)) {
            ruleContext.setRunResponseTime(workerService.getWorkerRunResponseTimeStatistic(run.
                    getUuid()));
        }
        if (METADATA_PROVIDER.isCampaignRelativeRankUsed(rule)) {
            ruleContext.setCampaignRelativeRank(workerService.getCampaignBaseRelativeRankStatistics(
                    run.getCampaign().getId()));
        }
        if (METADATA_PROVIDER.isRunRelativeRankUsed(rule)) {
            ruleContext.setRunRelativeRank(workerService.getRunBaseRelativeRankStatistics(run.getUuid()));
        }

    }

}
