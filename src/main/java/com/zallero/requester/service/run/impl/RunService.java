/*
 * Reads and updates Run entities: standalone runs, and composite business processes made of a root
 * run plus step runs that share one rootRunUUID. Lookups build SimpleCriteriaBuilder queries or
 * call the run, statistics, snapshot and tag repositories. They then force-load lazy Hibernate
 * associations so callers receive populated object graphs. Parent and child links are
 * comma-separated UUID strings, which several methods tokenize and walk to find descendants,
 * ancestors or to splice runs out of a tree. Write paths change status, priority, prices, files
 * and links and save through the base service or by direct repository updates. Steps are also kept
 * in line with their root's business process status.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.model.DataStore;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.RunCostStatisticsDTO;
import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.RunInfo;
import com.zallero.requester.model.RunMeta;
import com.zallero.requester.model.RunTag;
import com.zallero.requester.model.RunTagMeta;
import com.zallero.requester.model.RunWorkerStatistics;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RunRecordProcessingStatus;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.predicates.RunPredicates;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.automation.exception.NotFoundException;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.file.IDataStoreService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IRunWorkerStatisticsService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.ChildRunComparator;
import com.zallero.utils.UUIDUtils;
import com.zallero.worker.model.Worker;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.file.ISnapshotRepository;
import com.zallero.dorsadex.repository.run.IRunInfoRepository;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.run.IRunStatisticsRepository;
import com.zallero.dorsadex.repository.run.IRunTagRepository;
import com.zallero.dorsadex.repository.run.ITaskDisplayPriorityRepository;
import com.zallero.dorsadex.repository.run.RunProcessUuidPair;
import com.zallero.dorsadex.repository.run.dto.RunExpirationInfoDTO;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.workflow.IBusinessProcessStatusChangeListener;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation puts every public method in a read-write transaction unless it
 * declares readOnly = true. The read-only overrides mark pure lookups, while methods without one,
 * such as initRunCampaigns or the status updaters, join or open a writable transaction.
 */
@Service
@Transactional
public class RunService extends BaseService<Run, Long> implements IRunService {

    private static final Logger logger = LoggerFactory.getLogger(RunService.class);

    /**
     * Association paths handed to the repository's eager fetch by getByUUIDWithDependencies,
     * getByUUIDAndUserWithDependencies and getByCampaignMap. The dotted entries built from RunMeta
     * reach through question, description, campaign, campaign map and bonus strategy, so those
     * graphs arrive loaded rather than through later lazy loads. Adding a path here widens every
     * one of those fetches.
     */
    private static final String[] RUN_EAGER_ATTRIBUTES = {"taskDisplayPriority", "mixStrategy",
            "files",
            "question",
            RunMeta.question().workSetting().toString(),
            RunMeta.question().qualificationPreset().toString(),
            RunMeta.question().questionRuleMaps().toString(),
            RunMeta.question().questionRuleMaps().businessRule().toString(),
            RunMeta.question().questionRuleMaps().businessRule().template().toString(),
            "description",
            RunMeta.description().workforce().toString(),
            RunMeta.description().workSpacePreviewScheme().toString(),
            "files",
            "fieldSchema",
            "campaign",
            RunMeta.campaign().compositeWorkSetting().toString(),
            "campaignMap",
            RunMeta.campaignMap().campaign().toString(),
            RunMeta.campaignMap().campaign().compositeWorkSetting().toString(),
            "bonusStrategy",
            RunMeta.bonusStrategy().businessRule().toString(),
            RunMeta.bonusStrategy().businessRule().template().toString(),
            RunMeta.bonusStrategy().template().toString(),
            "createdBy"};

    /**
     * Wider association list used only by getCompositeRunWithDependencies. It reaches into each
     * campaign map's campaign, its question and work setting, qualification data and machine
     * configuration, so a composite run and its step definitions can be read together.
     */
    private static final String[] RUN_ASSOCIATIONS = {"files",
            "description",
            RunMeta.description().attributes().toString(),
            "createdBy",
            "campaign",
            RunMeta.campaign().campaignStructure().toString(),
            RunMeta.campaign().compositeWorkSetting().toString(),
            RunMeta.campaign().campaignMaps().toString(),
            RunMeta.campaign().campaignMaps().campaign().toString(),
            RunMeta.campaign().campaignMaps().campaign().question().toString(),
            RunMeta.campaign().campaignMaps().campaign().question().workSetting().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().source().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().template().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().answers().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().options().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().includedConfigs().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().machineWorkSetting().toString(),
            RunMeta.campaign().campaignMaps().campaign().machineConfig().machineWorkSetting().template().toString(),
            "campaignMap",
            RunMeta.campaignMap().stepIndex(),
            RunMeta.campaignMap().campaign().toString(),
            RunMeta.campaignMap().campaign().executingType(),
            RunMeta.campaignMap().campaign().question().toString(),
            RunMeta.campaignMap().campaign().question().qualificationRequirements().toString(),
            RunMeta.campaignMap().campaign().question().qualificationRequirements().qualification().toString(),
            RunMeta.campaignMap().campaign().question().qualificationPreset().toString(),
            RunMeta.campaignMap().campaign().question().qualificationPreset().qualifications().toString(),
            RunMeta.campaignMap().campaign().goldBucketBlockSize(),
            "fieldSchema"};

    /**
     * Parent and children links on a run are strings of UUIDs joined by this comma, and every
     * tokenizer in the class splits on it. StringTokenizer skips empty tokens, so "a,,b" yields a
     * and b. It does not trim, so "a, b" yields " b", which matches no stored UUID.
     */
    private static final String RUN_UUID_DELIMITER = ",";

    @Autowired
    private IRunRepository runRepository;
    @Autowired
    private IRunStatisticsRepository statisticRepository;
    @Autowired
    private IHitService hitService;
    @Autowired
    private ISnapshotRepository snapshotRepository;
    @Autowired
    private IRunTagRepository runTagRepository;
    @Autowired
    private ITaskAssignmentService assignmentService;
    @Autowired
    private IWorkerService workerService;
    @Autowired
    private ITaskDisplayPriorityRepository runPriorityRepository;
    @Autowired
    private IRunInfoRepository runInfoRepository;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private IDataStoreService dataStoreService;
    @Autowired
    private IRunWorkerStatisticsService runWorkerStatisticsService;
    @Autowired
    private IFieldSchemaService fieldSchemaService;
    @Autowired
    private IEventTrackingService eventTrackingService;
    @Autowired
    private ICampaignMapService campaignMapService;
    @Autowired
    private ICampaignRepository campaignRepository;
    @Autowired
    private IBusinessProcessStatusChangeListener bpStatusChangeListener;
    /**
     * Supplies the per-run retry limit used when reprocessing and the default limit used for the
     * over-processed and executable-machine-run checks.
     */
    @Autowired
    private RunRecordProcessingRetryService processingRetryService;
    @Autowired
    private ITaskRepository taskRepository;

    /**
     * Looks up this run's own maximum processing count first and passes it to the repository
     * reset, so the reset is bounded by that run's retry limit. The returned int is whatever
     * resetFailedHits reports.
     */
    @Override
    public int onReprocessRun(final String runUUID) {
        final int maxAttempts = processingRetryService.getMaximumProcessingCount(runUUID);
        return runRepository.resetFailedHits(runUUID, maxAttempts);
    }

    /**
     * Finds runs still in CREATING status, ordered by startDate ascending, and skips firstResult
     * of them, which lets a caller step through pending runs by index. mixStrategy is joined so it
     * is loaded with the run. Returns null when nothing lies at that offset.
     */
    @Override
    @Transactional(readOnly = true)
    public Run nextCreatedRun(int firstResult) {
        final SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("status").eq(RunStatusEnum.CREATING))
                .add(SimpleCriteriaBuilder.Expression.forName("startDate").order(SimpleCriteriaBuilder.Order.ASCENDING))
                .setFirstResult(firstResult)
                .setLimit(firstResult + 1).join(new String[] {"mixStrategy"});
        List<Run> runs = runRepository.findAll(builder);
        return runs.isEmpty() ? null : runs.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public Run getByUUID(String runUUID) {
        return runRepository.getByProperty("uuid", runUUID);
    }

    /**
     * Loads by UUID with the RUN_EAGER_ATTRIBUTES paths, then initializeRun loads the remaining
     * lazy collections. A null result passes through because initializeRun ignores null.
     */
    @Override
    @Transactional(readOnly = true)
    public Run getByUUIDWithDependencies(String runUUID) {
        final Run run = getByUUID(runUUID, RUN_EAGER_ATTRIBUTES);
        initializeRun(run);
        return run;
    }

    /**
     * Builds the same graph as getByUUIDWithDependencies, but fetches through the base
     * getByIDAndUser, so the user name, time zone and filter type also restrict the lookup.
     */
    @Override
    @Transactional(readOnly = true)
    public Run getByUUIDAndUserWithDependencies(String runUUID, String userName, String timeZone,
            FilterTypeEnum filterType) {
        final Run run = getByIDAndUser("uuid", runUUID, userName, timeZone, filterType,
                Arrays.asList(RUN_EAGER_ATTRIBUTES));
        initializeRun(run);
        return run;
    }

    /**
     * Loads the full dependency graph, then strips the automation use-case configuration from the
     * question's work setting before the run is handed out for export.
     */
    @Transactional(readOnly = true)
    @Override
    public Run getByUUIDForExport(String uuid) {
        Run run = getByUUIDWithDependencies(uuid);
        cleanAutomationUseCasesFromRun(run);
        return run;
    }

    /**
     * The null checks make this a no-op for a missing run, question or work setting. The field is
     * cleared on a managed entity, so it depends on the caller's read-only transaction; in a
     * writable one the null could be written back when the session flushes.
     */
    private void cleanAutomationUseCasesFromRun(Run run) {
        if (run != null && run.getQuestion() != null && run.getQuestion().getWorkSetting() != null) {
            run.getQuestion().getWorkSetting().setUseCaseConfiguration(null);
        }
    }

    /**
     * An empty userName selects a plain UUID lookup, any other value the base user-filtered
     * lookup; both fetch RUN_ASSOCIATIONS. For a run with a campaign, each campaign map's business
     * rule, its template and the template params are loaded, every step campaign's question is
     * initialized, and machine steps also get their machine config. The campaign's own question
     * lists, the run tags and the description come last.
     */
    @Override
    @Transactional(readOnly = true)
    public Run getCompositeRunWithDependencies(String runUUID, String userName, String timeZone,
            FilterTypeEnum filterType) {
        Run run;
        if (!userName.isEmpty()) {
            run = getByIDAndUser("uuid", runUUID, userName, timeZone, filterType, Arrays.asList(RUN_ASSOCIATIONS));
        } else {
            run = getByUUID(runUUID, RUN_ASSOCIATIONS);
        }
        Campaign campaign = run.getCampaign();
        if (campaign != null) {
            Set<CampaignMap> campaignMaps = campaign.getCampaignMaps();
            for (CampaignMap campaignMap : campaignMaps) {
                BusinessRule rule = campaignMap.getBusinessRule();
                if (rule != null) {
                    Hibernate.initialize(rule);
                    if (rule.getTemplate() != null) {
                        Hibernate.initialize(rule.getTemplate());
                        Hibernate.initialize(rule.getTemplate().getParams());
                    }
                }

                Campaign campaignMapCampaign = campaignMap.getCampaign();
                if (campaignMapCampaign != null) {
                    initializeQuestion(campaignMapCampaign.getQuestion());
                    if (campaignMapCampaign.isMachine()) {
                        initializeMachineConfig(campaignMapCampaign.getMachineConfig());
                    }
                }
            }
            final Question question = campaign.getQuestion();
            if (question != null) {
                Hibernate.initialize(question.getInstructionItems());
                Hibernate.initialize(question.getFaqItems());
                Hibernate.initialize(question.getAnswers());
            }
        }
        Hibernate.initialize(run.getRunTags());
        initializeRunDescription(run);
        return run;
    }

    /**
     * Forwards every filter to the repository, then attaches each returned run's descendants
     * through fillDescedantRuns. One extra query therefore fills getDescedantRuns on the whole
     * list.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getByUUIDs(List<String> runUUIDs, List<String> campaignUUIDs, Calendar startTimeLeft,
            Calendar startTimeRight, Calendar endTimeLeft, Calendar endTimeRight, String status, String campaignType,
            Boolean isRootRunsOnly) {
        List<Run> runs = runRepository.getRunsByUUIDs(runUUIDs, campaignUUIDs, startTimeLeft, startTimeRight,
                endTimeLeft, endTimeRight, status, campaignType, isRootRunsOnly);
        fillDescedantRuns(runs);
        return runs;
    }

    /**
     * Returns null when no run has the UUID. Otherwise it loads description and hitTypes eagerly,
     * then snapshots, files, priority, creator and the full campaign-map tree through
     * initRunCampaigns. For the question it loads the notify template, restricted countries,
     * requirements, answers and the preset's requirements, and does the same for each crowd of the
     * question's workforce. The active campaign with its work setting, run tags and the
     * description workforce's crowds come last.
     */
    @Override
    @Transactional(readOnly = true)
    public Run findAllRunDetailsByUUID(final String runUUID) {
        final Run run = getByUUID(runUUID, "description", "hitTypes");
        if (run == null) {
            return null;
        }
        Hibernate.initialize(run.getSnapshots());
        Hibernate.initialize(run.getFileList());
        Hibernate.initialize(run.getTaskDisplayPriority());
        Hibernate.initialize(run.getCampaign());
        initRunCampaigns(run.getCampaign());
        final Question question = run.getQuestion();
        Hibernate.initialize(question);
        if (run.getCreatedBy() != null) {
            Hibernate.initialize(run.getCreatedBy());
        }
        if (question != null) {
            Hibernate.initialize(question.getNotifyTemplate());
            Hibernate.initialize(question.getRestrictedCountries());
            Hibernate.initialize(question.getQualificationRequirements());
            Hibernate.initialize(question.getAnswers());
            if (question.getQualificationPreset() != null) {
                Hibernate.initialize(question.getQualificationPreset().getQualificationRequirements());
            }

            for (Crowd crowd : question.getWorkforce().getCrowds()) {
                Hibernate.initialize(crowd.getQualificationRequirements());
                if (crowd.getQualificationPreset() != null) {
                    Hibernate.initialize(crowd.getQualificationPreset().getQualificationRequirements());
                }
            }
        }
        Hibernate.initialize(run.getActiveCampaign());
        if (run.getActiveCampaign().getWorkSetting() != null) {
            Hibernate.initialize(run.getActiveCampaign().getWorkSetting());
        }
        if (run.getRunTags() != null) {
            Hibernate.initialize(run.getRunTags());
        }
        if (run.getDescription() != null && run.getDescription().getWorkforce() != null) {
            final List<Crowd> runCrowds = run.getDescription().getWorkforce().getCrowds();
            for (Crowd crowd : runCrowds) {
                Hibernate.initialize(crowd.getQualificationRequirements());
                if (crowd.getQualificationPreset() != null) {
                    Hibernate.initialize(crowd.getQualificationPreset().getQualificationRequirements());
                }
            }
        }
        return run;
    }

    /**
     * Recursively loads a campaign's maps, each map's campaign, and that campaign's own maps. A
     * null campaign ends a branch. The campaign structure is loaded after the maps, so nesting
     * depth follows whatever the map chain holds.
     */
    @Override
    public void initRunCampaigns(Campaign campaign) {
        if (campaign != null) {
            Hibernate.initialize(campaign.getCampaignMaps());
            for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
                Hibernate.initialize(campaignMap);
                if (campaignMap != null) {
                    Hibernate.initialize(campaignMap.getCampaign());
                    initRunCampaigns(campaignMap.getCampaign());
                }
            }
            Hibernate.initialize(campaign.getCampaignStructure());
        }
    }

    /**
     * Builds the single-run cost view by reusing the batch path. The run's statistics go into a
     * one-entry map, fillRunCostStatistics adds the assignment counts, and the entry for this UUID
     * is returned.
     */
    @Override
    public RunCostStatisticsDTO getRunAdvancedStatistic(String runUUID) {
        RunStatisticDTO runStatisticDTO = getRunStatistic(runUUID);
        Map<String, RunStatisticDTO> statistics = new HashMap<String, RunStatisticDTO>();
        statistics.put(runUUID, runStatisticDTO);
        Map<String, RunCostStatisticsDTO> result = fillRunCostStatistics(statistics);
        return result.get(runUUID);
    }

    /**
     * Null or empty input, as judged by ArrayUtils.isEmpty, returns an empty map without querying.
     * Otherwise the repository's per-run statistics are copied into a fresh HashMap that the
     * caller may modify.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, RunStatisticDTO> getRunsCostStatistic(String... runUUIDs) {
        Map<String, RunStatisticDTO> result = new HashMap<String, RunStatisticDTO>();
        if (!ArrayUtils.isEmpty(runUUIDs)) {
            result.putAll(statisticRepository.getMultipleRunStats(runUUIDs));
        }
        return result;
    }

    /**
     * Id-keyed twin of the UUID overload, with the same short cut for empty input.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, RunStatisticDTO> getRunsCostStatistic(Long... runIds) {
        Map<Long, RunStatisticDTO> result = new HashMap<Long, RunStatisticDTO>();
        if (!ArrayUtils.isEmpty(runIds)) {
            result.putAll(statisticRepository.getMultipleRunStats(runIds));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> getAuthors(String... runUUIDs) {
        return runRepository.getAuthors(runUUIDs);
    }

    /**
     * Issues three batched queries for all keys at once: total assignments, answered (flag true)
     * and accepted (flag false). It then pairs each run's statistics with its three counts. A run
     * missing from a count map gets a null count in its DTO. Empty or null input returns an empty
     * map without querying.
     */
    private Map<String, RunCostStatisticsDTO> fillRunCostStatistics(Map<String, RunStatisticDTO> statistics) {
        Map<String, RunCostStatisticsDTO> result = new HashMap<String, RunCostStatisticsDTO>();
        if (MapUtils.isNotEmpty(statistics)) {
            final Set<String> uuids = statistics.keySet();
            final String[] runUUIDs = uuids.toArray(new String[uuids.size()]);
            final Map<String, Long> totalAssignmentCount = statisticRepository.getTotalAssignmentCount(runUUIDs);
            final Map<String, Long> answeredAssignmentCount = statisticRepository.getProcessedAssignmentCount(true,
                    runUUIDs);
            final Map<String, Long> acceptedAssignmentCount = statisticRepository.getProcessedAssignmentCount(false,
                    runUUIDs);
            for (String uuid : uuids) {
                RunCostStatisticsDTO costStatistics = createRunCostStatistic(statistics.get(uuid),
                        totalAssignmentCount.get(uuid), acceptedAssignmentCount.get(uuid),
                        answeredAssignmentCount.get(uuid));
                result.put(uuid, costStatistics);
            }
        }
        return result;
    }

    /**
     * Works like fillRunCostStatistics, but every map is keyed by run id instead of UUID.
     */
    private Map<Long, RunCostStatisticsDTO> fillRunCostStatisticsUsingId(Map<Long, RunStatisticDTO> statistics) {
        Map<Long, RunCostStatisticsDTO> result = new HashMap<Long, RunCostStatisticsDTO>();
        if (MapUtils.isNotEmpty(statistics)) {
            final Set<Long> ids = statistics.keySet();
            final Long[] runIds = ids.toArray(new Long[ids.size()]);
            final Map<Long, Long> totalAssignmentCount = statisticRepository.getTotalAssignmentCount(runIds);
            final Map<Long, Long> answeredAssignmentCount = statisticRepository.getProcessedAssignmentCount(true,
                    runIds);
            final Map<Long, Long> acceptedAssignmentCount = statisticRepository.getProcessedAssignmentCount(false,
                    runIds);
            for (Long id : ids) {
                RunCostStatisticsDTO costStatistics = createRunCostStatistic(statistics.get(id),
                        totalAssignmentCount.get(id), acceptedAssignmentCount.get(id), answeredAssignmentCount.get(id));
                result.put(id, costStatistics);
            }
        }
        return result;
    }

    /**
     * When fillProcessedCount is set, one extra query returns processed-record counts for all
     * found ids and overwrites countProcessedRecords on each DTO; ids absent from that result get
     * null. The cost figures are then added by fillRunCostStatisticsUsingId. Empty input gives an
     * empty map.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, RunCostStatisticsDTO> getRunsAdvancedCostStatistics(boolean fillProcessedCount, Long... runIds) {
        Map<Long, RunStatisticDTO> statisticsMap = getRunsCostStatistic(runIds);
        if (MapUtils.isNotEmpty(statisticsMap)) {
            if (fillProcessedCount) {
                Set<Long> ids = statisticsMap.keySet();
                final Map<Long, Long> processedRecordsCount = statisticRepository
                        .getMultipleTaskProcessedRecordsCountByIds(ids);
                for (Long id : ids) {
                    RunStatisticDTO statistics = statisticsMap.get(id);
                    Long countProcessedRecords = processedRecordsCount.get(id);
                    statistics.setCountProcessedRecords(countProcessedRecords);
                }
            }
        }
        return fillRunCostStatisticsUsingId(statisticsMap);
    }

    /**
     * Aggregates over whatever runs the criteria select. The two booleans passed to
     * getRunRecordsCount choose what is counted: (false, false) fills countRecords, (true, false)
     * the processed count and (false, true) the gold count. The completion ratio and total count
     * use the same criteria.
     */
    @Override
    @Transactional(readOnly = true)
    public RunStatisticDTO getRunStatistic(SimpleCriteriaBuilder criteria) {
        RunStatisticDTO dto = statisticRepository.getRunStats(criteria);
        dto.setCountRecords(
                statisticRepository.getRunRecordsCount(Boolean.valueOf(false), Boolean.valueOf(false), criteria));
        dto.setCountProcessedRecords(
                statisticRepository.getRunRecordsCount(Boolean.valueOf(true), Boolean.valueOf(false), criteria));
        dto.setCountGoldRecords(
                statisticRepository.getRunRecordsCount(Boolean.valueOf(false), Boolean.valueOf(true), criteria));
        dto.setCompletedSubmissionsRatio(statisticRepository.getCompletedSubmissionRatio(criteria));
        dto.setCountTotalRecords(statisticRepository.getTotalRecordsCount(criteria));
        return dto;
    }

    /**
     * The statistics and completion ratio cover all given UUIDs through an IN filter. The record
     * counts use the UUID-array overloads with the third flag fixed at false, and the total comes
     * from the aggregated count.
     */
    @Override
    @Transactional(readOnly = true)
    public RunStatisticDTO getRunStatistic(String... runUUIDs) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("run.uuid").in((Object[]) runUUIDs));
        RunStatisticDTO dto = statisticRepository.getRunStats(criteria);
        dto.setCompletedSubmissionsRatio(statisticRepository.getCompletedSubmissionRatio(criteria));
        dto.setCountRecords(statisticRepository.getRunRecordsCount(false, false, false, runUUIDs));
        dto.setCountProcessedRecords(statisticRepository.getRunRecordsCount(true, false, false, runUUIDs));
        dto.setCountGoldRecords(statisticRepository.getRunRecordsCount(false, true, false, runUUIDs));
        dto.setCountTotalRecords(statisticRepository.getAggregatedTotalRecordsCount(runUUIDs));
        return dto;
    }

    /**
     * Delegates with single = true, which becomes the third flag of each getRunRecordsCount call.
     */
    @Override
    @Transactional(readOnly = true)
    public RunStatisticDTO getSingleRunStatistic(String runUUID) {
        return getRunStatisticsByUUID(runUUID, true);
    }

    /**
     * Works like the multi-UUID variant, but for one run, and passes the caller's single flag to
     * every record count instead of a fixed false.
     */
    @Override
    public RunStatisticDTO getRunStatisticsByUUID(String runUUID, boolean single) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("run.uuid").eq(runUUID));
        RunStatisticDTO dto = statisticRepository.getRunStats(criteria);
        dto.setCompletedSubmissionsRatio(statisticRepository.getCompletedSubmissionRatio(criteria));
        dto.setCountRecords(statisticRepository.getRunRecordsCount(false, false, single, new String[] {runUUID}));
        dto.setCountProcessedRecords(
                statisticRepository.getRunRecordsCount(true, false, single, new String[] {runUUID}));
        dto.setCountGoldRecords(statisticRepository.getRunRecordsCount(false, true, single, new String[] {runUUID}));
        dto.setCountTotalRecords(statisticRepository.getAggregatedTotalRecordsCount(new String[] {runUUID}));
        return dto;
    }

    /**
     * Uses the same flag pattern as the statistics methods: with gold false it gives the plain
     * record count, with gold true the gold count, for one run.
     */
    @Override
    @Transactional(readOnly = true)
    public Long getRunRecordCount(String runUUID, boolean gold, boolean single) {
        return statisticRepository.getRunRecordsCount(false, gold, single, new String[] {runUUID});
    }

    /**
     * Wraps the UUIDs in an IN criterion and reuses the criteria overload, so both entry points
     * share one query.
     */
    @Override
    @Transactional(readOnly = true)
    public Long countReturnedHitsForRun(String... runUUIDs) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("run.uuid").in((Object[]) runUUIDs));
        return countReturnedHitsForRun(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public Long countReturnedHitsForRun(SimpleCriteriaBuilder simpleCriteriaBuilder) {
        return statisticRepository.getRunReturnedRecords(simpleCriteriaBuilder);
    }

    /**
     * Counts returned records per run by id, though the result map is keyed by String as the
     * repository returns it.
     */
    @Transactional(readOnly = true)
    @Override
    public Map<String, Long> countMultipleReturnedHitsForRun(Long... runIds) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("run.id").in((Object[]) runIds));
        return statisticRepository.getMultipleRunReturnedRecords(criteria);
    }

    @Transactional(readOnly = true)
    @Override
    public List<Run> findNotEndedRunsForPeriod(final int period, final int periodType) {
        return runRepository.getNotEndedRunsForPeriod(period, periodType);
    }

    @Transactional(readOnly = true)
    @Override
    public List<Run> findCampaignRuns(Long campaignId, Date startDate, Date endDate, Set<RunStatusEnum> runStatuses) {
        return runRepository.getByCampaignId(campaignId, startDate, endDate, runStatuses);
    }

    /**
     * Takes the campaign's completed runs. For each human run that has snapshots, and each
     * composite run whose campaign-map step sits in the final position and has snapshots, it keeps
     * the last snapshot. Every other run adds nothing.
     */
    @Transactional(readOnly = true)
    @Override
    public List<Snapshot> findCampaignHumanRunSnapshots(Long campaignId) {
        final List<Run> runs = runRepository.getByCampaignId(campaignId, null, null,
                EnumSet.of(RunStatusEnum.COMPLETED));
        final List<Snapshot> snapshots = new ArrayList<Snapshot>();
        for (Run run : runs) {
            if (run.isHumanTask() && !run.getSnapshots().isEmpty()) {
                // The helper also touches the snapshot's data store, so it is loaded before the
                // list leaves the transaction.
                snapshots.add(getLastSnapshotWithInitDataStore(run));
            } else {
                if (run.isComposite() && run.getCampaignMap().getStepPosition().isFinal()
                        && !run.getSnapshots().isEmpty()) {
                    snapshots.add(getLastSnapshotWithInitDataStore(run));
                }
            }
        }
        return snapshots;
    }

    @Transactional(readOnly = true)
    @Override
    public List<Run> getByIds(Collection<Long> ids) {
        return runRepository.getByIds(ids);
    }

    @Override
    @Transactional(readOnly = true)
    public Run findSingleRun(RunStatusEnum status) {
        return runRepository.getSingleRun(status);
    }

    @Override
    public boolean isHasProcessingIssuesInChild(final String rootUUID) {
        return runRepository.isHasProcessingIssuesInChild(rootUUID);
    }

    /**
     * Counts runs through the base repository by the scheduled-upload-requirement id path.
     */
    @Override
    public Long countRunsForScheduledUploadRequirement(final Long scheduledUploadRequirementId) {
        return getRepository().countByProperty(RunMeta.scheduledUploadRequirement().id(),
                scheduledUploadRequirementId);
    }

    /**
     * Gathers the descendants of all given runs and asks the hit service once for those above the
     * default retry threshold. Empty input returns before any query. Only descendants already
     * attached to each run's descendant list are checked, for example by fillDescedantRuns.
     */
    @Override
    public void verifyProcessingIssues(final List<Run> runs) {
        if (runs.isEmpty()) {
            return;
        }
        List<Run> allChildren = new ArrayList<>();
        for (Run run : runs) {
            List<Run> children = run.getDescedantRuns();
            if (CollectionUtils.isNotEmpty(children)) {
                allChildren.addAll(children);
            }
        }

        final int defaultRetryThreshold = processingRetryService.getDefaultMaximumProcessingCount();
        final List<Long> childRunIdsWithIssues = hitService.getOverProcessed(allChildren, defaultRetryThreshold);
        for (Run run : runs) {
            // A run is flagged when any descendant is in the over-processed list or already
            // reports its own issues. findFirst stops at the first match, and the flag is only
            // ever raised here, never cleared.
            run.getDescedantRuns().stream()
                    .filter(child -> childRunIdsWithIssues.contains(child.getId()) || child.isHasProcessingIssues())
                    .findFirst().ifPresent(child -> run.setHasProcessingIssuesInChild(true));
        }
    }

    /**
     * Machine runs and runs without an id are left out of the query, and if none remain nothing is
     * queried. Each run found in the result gets its expiration date and expired task count; the
     * others keep their current values. Example: a human run 5, a machine run 6 and an unsaved run
     * lead to one query for id 5 only.
     */
    @Override
    public void fillExpirationInfo(List<Run> runs) {
        if (runs.isEmpty()) {
            return;
        }
        final List<Long> runIds = new ArrayList<Long>();
        for (Run run : runs) {
            if (run.getId() != null && ExecutingTypeEnum.MACHINE != run.getExecutingType()) {
                runIds.add(run.getId());
            }
        }
        if (runIds.isEmpty()) {
            return;
        }
        Map<Long, RunExpirationInfoDTO> runExpirationInfos = new HashMap<>();

        if (CollectionUtils.isNotEmpty(runIds)) {
            final Long[] runIdsArray = runIds.toArray(new Long[runIds.size()]);
            runExpirationInfos.putAll(runRepository.getExpirationInfo(runIdsArray));
        }
        for (Run run : runs) {
            if (runExpirationInfos.containsKey(run.getId())) {
                RunExpirationInfoDTO runExpirationInfoDTO = runExpirationInfos.get(run.getId());
                run.setExpirationDate(runExpirationInfoDTO.getExpirationDate());
                run.setExpiredTasksCount(runExpirationInfoDTO.getExpiredCount());
            }
        }
    }

    /**
     * Returns the non-deleted runs under one root; the single UUID is wrapped in the array form
     * the repository takes.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findRunsByRootUuid(String rootRunUuid) {
        return runRepository.findNotDeletedRunsByRootUuids(new String[] {rootRunUuid});
    }

    /**
     * Snapshots are loaded for each run of the process.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findRunsByRootUuidWithSnapshots(String rootRunUuid) {
        final List<Run> runs = findRunsByRootUuid(rootRunUuid);
        for (Run run : runs) {
            Hibernate.initialize(run.getSnapshots());
        }
        return runs;
    }

    /**
     * For each run, loads snapshots plus its campaign map and that map's campaign when a map
     * exists.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findRunsByRootUuidWithSnapshotsAndCampaign(String rootRunUuid) {
        final List<Run> runs = findRunsByRootUuid(rootRunUuid);
        for (Run run : runs) {
            Hibernate.initialize(run.getSnapshots());

            final CampaignMap campaignMap = run.getCampaignMap();
            Hibernate.initialize(campaignMap);
            if (campaignMap != null) {
                Hibernate.initialize(campaignMap.getCampaign());
            }
        }
        return runs;
    }

    /**
     * For each run, loads files, campaign, and the campaign map with its campaign when present.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findRunsByRootUuidWithDependencies(String rootRunUuid) {
        final List<Run> runs = findRunsByRootUuid(rootRunUuid);
        for (Run run : runs) {
            Hibernate.initialize(run.getFiles());
            Hibernate.initialize(run.getCampaign());

            final CampaignMap campaignMap = run.getCampaignMap();
            Hibernate.initialize(campaignMap);
            if (campaignMap != null) {
                Hibernate.initialize(campaignMap.getCampaign());
            }
        }
        return runs;
    }

    @Override
    @Transactional(readOnly = true)
    public long getRunsCountByCampaign(Campaign campaign) {
        return runRepository.getCountByCampaignId(campaign.getId());
    }

    /**
     * Keeps the description's priority value and the run's priority entity in step. Both take the
     * given priority, or both are cleared when it is null, and then the run is saved. The run must
     * have a description.
     */
    @Override
    public void updateRunPriority(Run run, TaskDisplayPriority taskDisplayPriority) {
        if (taskDisplayPriority != null) {
            run.getDescription().setTaskDisplayPriority(taskDisplayPriority.getValue());
            run.setTaskDisplayPriority(taskDisplayPriority);
        } else {
            run.getDescription().setTaskDisplayPriority(null);
            run.setTaskDisplayPriority(null);
        }
        save(run);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Run> getByWorkSettingId(final Long workSettingId) {
        return runRepository.getByWorkSettingId(workSettingId);
    }

    /**
     * Indexes the given runs by UUID, loads the children of all those UUIDs in one query, and
     * appends each child to the descendant list of the run whose UUID equals the child's
     * rootRunUUID. Children whose root is not in the list are dropped. Collectors.toMap throws
     * IllegalStateException if two given runs share a UUID.
     */
    @Override
    @Transactional(readOnly = true)
    public void fillDescedantRuns(List<Run> rootRunsList) {
        final Map<String, Run> rootRunsMap = rootRunsList.stream()
                .collect(Collectors.toMap(Run::getUuid, r -> r));
        final Set<String> uuids = rootRunsMap.keySet();
        List<Run> descRuns = runRepository.getChildren(uuids);
        for (Run run : descRuns) {
            if (rootRunsMap.containsKey(run.getRootRunUUID())) {
                rootRunsMap.get(run.getRootRunUUID()).getDescedantRuns().add(run);
            }
        }
    }

    /**
     * Follows children links depth-first from the run's own children and collects every UUID
     * reached.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<String> getDescendantRunUuids(Run run) {
        Set<String> childRunUuids = new HashSet<>();
        addDescendantRunUuids(run, childRunUuids);
        return childRunUuids;
    }

    /**
     * Null input gives an empty list. Each token is loaded with its own query, and UUIDs that
     * match no run are skipped, so the result can be shorter than the token count; its order
     * follows the string.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findChildRuns(String childRunsUUIDs) {
        List<Run> result = new LinkedList<Run>();
        if (childRunsUUIDs != null) {
            StringTokenizer tkn = new StringTokenizer(childRunsUUIDs, RUN_UUID_DELIMITER);
            while (tkn.hasMoreElements()) {
                String cUUID = tkn.nextToken();
                Run childRun = getByUUID(cUUID);
                if (childRun != null) {
                    result.add(childRun);
                }
            }
        }
        return result;
    }

    /**
     * Applies the same tokenizing as findChildRuns to a parent UUID string; getAncestorRuns builds
     * on it.
     */
    private List<Run> findParentRuns(String parentRunsUUIDs) {
        List<Run> result = new LinkedList<Run>();
        if (parentRunsUUIDs != null) {
            StringTokenizer tkn = new StringTokenizer(parentRunsUUIDs, RUN_UUID_DELIMITER);
            while (tkn.hasMoreElements()) {
                String cUUID = tkn.nextToken();
                Run parentRun = getByUUID(cUUID);
                if (parentRun != null) {
                    result.add(parentRun);
                }
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Run getFinalStep(String rootRunUUID) {
        return runRepository.getFinalStep(rootRunUUID);
    }

    /**
     * Returns only the root UUIDs that already have a final step, taken from the key side of the
     * root-to-final map.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<String> reachedFinalSteps(Set<String> rootRunUUIDs) {
        final BiMap<String, String> existingFinalStepUuidsByRootRunUuids = runRepository
                .getExistingFinalStepUuidsByRootRunUuids(rootRunUUIDs);
        return existingFinalStepUuidsByRootRunUuids.keySet();
    }

    /**
     * Empty or null input returns a new empty BiMap without querying. Each root maps to one final
     * step UUID, and since BiMap values are unique, rootRunsWithFinalSnapshot can invert the map.
     */
    @Override
    @Transactional(readOnly = true)
    public BiMap<String, String> getRootToFinalPairs(Set<String> rootRunUUIDs) {
        if (CollectionUtils.isEmpty(rootRunUUIDs)) {
            return HashBiMap.create();
        }
        return runRepository.getExistingFinalStepUuidsByRootRunUuids(rootRunUUIDs);
    }

    @Override
    public void setRunHitsNotDoneToStatus(Long runId, AwsHitProcessingStatusEnum status) {
        runRepository.updateStatusIfNotDone(runId, status);
    }

    /**
     * Runs with different roots belong to different processes and are never related, so the roots
     * are compared first, null-safely through ObjectUtils.notEqual. Only runs sharing a root are
     * searched through the children links.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isDescendant(Run ancestor, Run descendant) {
        return !ObjectUtils.notEqual(ancestor.getRootRunUUID(), descendant.getRootRunUUID())
                && isDescendantRecursive(ancestor, descendant);
    }

    /**
     * Loads the ancestor's children and returns true if the descendant is among them, compared
     * with Run.equals. Otherwise it recurses into each child, and every level costs one query per
     * child UUID.
     */
    private boolean isDescendantRecursive(Run ancestor, Run descendant) {
        List<Run> childRuns = findChildRuns(ancestor.getChildrenRunUUID());
        if (CollectionUtils.isEmpty(childRuns)) {
            return false;
        }
        if (childRuns.contains(descendant)) {
            return true;
        }
        for (Run child : childRuns) {
            if (isDescendantRecursive(child, descendant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks parent links breadth-first. The LinkedHashSet keeps each ancestor once, in discovery
     * order, and the list is reversed so the farthest ancestors come first. Example: C has parent
     * B and B has parent A; discovery gives [B, A], and the result is [A, B].
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getAncestorRuns(Run run) {
        final Set<Run> ancestors = Sets.newLinkedHashSet();
        final Queue<Run> queue = Lists.newLinkedList();
        queue.add(run);
        while (!queue.isEmpty()) {
            final Run currentRun = queue.poll();
            final List<Run> parents = findParentRuns(currentRun.getParentRunUUID());
            addParentsToQueue(parents, ancestors, queue);
        }
        List<Run> result = Lists.newArrayList(ancestors);
        Collections.reverse(result);
        return result;
    }

    /**
     * Only parents not seen before are queued and recorded, so a parent shared by two branches is
     * visited once and the walk ends even on looping links.
     */
    private void addParentsToQueue(List<Run> parents, Set<Run> ancestors, Queue<Run> queue) {
        for (Run parent : parents) {
            if (!ancestors.contains(parent)) {
                queue.add(parent);
                ancestors.add(parent);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getQuestionRelatedRunIds(Long questionId, String... statuses) {
        return runRepository.getIdsByQuestionId(questionId, statuses);
    }

    /**
     * Overrides the base lookup so every list it returns carries expiration info and the child
     * processing-issue flag. That includes the lists used by findLastRootRunByCampaignId,
     * getRunForBonus and getItemsWithCampaigns.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getItems(final SimpleCriteriaBuilder simpleCriteriaBuilder) {
        final List<Run> runs = super.getItems(simpleCriteriaBuilder);
        fillExpirationInfo(runs);
        verifyProcessingIssues(runs);
        return runs;
    }

    /**
     * Applies the base user, time-zone and filter-type restrictions to choose the root runs, then
     * builds their sorted trees.
     */
    private List<Run> getItemsSortedChild(final SimpleCriteriaBuilder criteria, final String userName,
            final String timeZone, final FilterTypeEnum filterType, RunTransformer.TransformOrder transformOrder,
            boolean includeEmptyRuns) {
        List<Run> rootRuns = this.getFilteredItems(criteria, userName, timeZone, filterType);
        return getItemsSortedChild(rootRuns, transformOrder, includeEmptyRuns);
    }

    /**
     * Loads by id, then forces the active campaigns, children and campaign settings through
     * initializeRunDependencies.
     */
    @Override
    @Transactional(readOnly = true)
    public Run loadRunWithDependencie(long runId) {
        final Run run = getById(runId);
        initializeRunDependencies(run);
        return run;
    }

    /**
     * Calls the base getItems, not this class's override, so the roots are not enriched twice;
     * getItemsSortedChild does its own expiration, tag and processing-issue work. Each resulting
     * run then gets initializeRunDependencies.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getItemsSortedChildWithDependencies(final SimpleCriteriaBuilder simpleCriteriaBuilder,
            RunTransformer.TransformOrder transformOrder, boolean includeEmptyRuns) {

        final List<Run> rootRuns = super.getItems(simpleCriteriaBuilder);
        List<Run> runs = getItemsSortedChild(rootRuns, transformOrder, includeEmptyRuns);
        for (Run run : runs) {
            initializeRunDependencies(run);
        }
        return runs;
    }

    /**
     * Loads the active campaign and work setting of the run and of each direct child, plus their
     * snapshots. Then it branches on the run's campaign type. A human campaign loads its
     * question's work setting, a machine campaign its machine work setting, and any other is
     * treated as composite: the run's campaign map, the composite work setting and each map's
     * campaign with its work setting. Campaign and active campaigns must be non-null.
     */
    private void initializeRunDependencies(Run run) {
        Campaign activeCampaign = run.getActiveCampaign();
        Hibernate.initialize(activeCampaign);
        Hibernate.initialize(activeCampaign.getWorkSetting());

        List<Run> childRuns = run.getChildren();
        for (Run child : childRuns) {
            Hibernate.initialize(child.getSnapshots());
            Campaign activeCampaignC = child.getActiveCampaign();
            Hibernate.initialize(activeCampaignC);
            Hibernate.initialize(activeCampaignC.getWorkSetting());
        }
        Hibernate.initialize(run.getSnapshots());
        Campaign campaign = run.getCampaign();
        Hibernate.initialize(campaign);
        if (campaign.isHuman()) {
            WorkSetting workSetting = campaign.getQuestion().getWorkSetting();
            Hibernate.initialize(workSetting);
        } else if (campaign.isMachine()) {
            MachineWorkSetting machineWorkSetting = campaign.getMachineConfig().getMachineWorkSetting();
            Hibernate.initialize(machineWorkSetting);
        } else {
            CampaignMap runCampaignMap = run.getCampaignMap();
            if (runCampaignMap != null) {
                Hibernate.initialize(runCampaignMap);
                Hibernate.initialize(runCampaignMap.getCampaign());
            }
            CompositeWorkSetting compositeWorkSetting = campaign.getCompositeWorkSetting();
            Hibernate.initialize(compositeWorkSetting);
            Set<CampaignMap> campaignMaps = campaign.getCampaignMaps();
            Hibernate.initialize(campaignMaps);
            for (CampaignMap campaignMap : campaignMaps) {
                Campaign mapCampaign = campaignMap.getCampaign();
                Hibernate.initialize(mapCampaign);
                Hibernate.initialize(mapCampaign.getWorkSetting());
            }
        }
    }

    /**
     * Each run comes from the enriched getItems. It then gets tags, the campaign with its
     * composite work setting, the question's work setting when present, snapshots, priority and
     * creator loaded.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getItemsWithCampaigns(final SimpleCriteriaBuilder criteria) {
        final List<Run> runs = getItems(criteria);
        for (Run run : runs) {
            Hibernate.initialize(run.getTags());
            Hibernate.initialize(run.getCampaign());
            Hibernate.initialize(run.getCampaign().getCompositeWorkSetting());
            final Question question = run.getQuestion();
            if (question != null) {
                Hibernate.initialize(question.getWorkSetting());
            }
            Hibernate.initialize(run.getSnapshots());
            Hibernate.initialize(run.getTaskDisplayPriority());
            Hibernate.initialize(run.getCreatedBy());
        }
        return runs;
    }

    /**
     * Root runs are chosen with the user filters and their children are ordered. Each root and
     * each direct child gets its description, campaign and work setting, scheduled upload
     * requirement, campaign map and active campaign loaded. Roots also get priority, creator,
     * snapshots and the campaign's maps with their campaigns. Deeper descendants are not
     * initialized here.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getRunsWithSortedChildAndCampaigns(SimpleCriteriaBuilder simpleCriteriaBuilder,
            final String userName, final String timeZone, final FilterTypeEnum filterType,
            RunTransformer.TransformOrder transformOrder, boolean includeEmptyRuns) {
        final List<Run> runs = getItemsSortedChild(simpleCriteriaBuilder, userName, timeZone, filterType, transformOrder,
                includeEmptyRuns);

        for (final Run run : runs) {
            Hibernate.initialize(run.getTaskDisplayPriority());
            Hibernate.initialize(run.getCreatedBy());
            Hibernate.initialize(run.getScheduledUploadRequirement());
            Hibernate.initialize(run.getSnapshots());
            Hibernate.initialize(run.getDescription());
            Hibernate.initialize(run.getCampaign());
            Hibernate.initialize(run.getCampaign().getWorkSetting());
            Hibernate.initialize(run.getCampaign().getCompositeWorkSetting());
            Hibernate.initialize(run.getCampaignMap());
            Hibernate.initialize(run.getActiveCampaign());
            Hibernate.initialize(run.getActiveCampaign().getWorkSetting());
            Set<CampaignMap> campaignMaps = run.getCampaign().getCampaignMaps();
            Hibernate.initialize(campaignMaps);
            for (CampaignMap campaignMap : campaignMaps) {
                Hibernate.initialize(campaignMap.getCampaign());
                Hibernate.initialize(campaignMap.getCampaign().getWorkSetting());
            }

            final List<Run> children = run.getChildren();
            for (Run child : children) {
                Hibernate.initialize(child.getDescription());
                Hibernate.initialize(child.getCampaign());
                Hibernate.initialize(child.getScheduledUploadRequirement());
                Hibernate.initialize(child.getCampaign().getWorkSetting());
                Hibernate.initialize(child.getCampaignMap());
                Hibernate.initialize(child.getActiveCampaign());
                Hibernate.initialize(child.getActiveCampaign().getWorkSetting());
            }
        }
        return runs;
    }

    /**
     * Builds the tree for one run by id. It loads qualification requirements and run tags for
     * every run that RunUtils collects from the composite tree, then the root's fields, its
     * campaign map's machine config, the composite work setting and the map campaigns. For each
     * direct child it loads the description, campaign map, machine config and campaign. Only the
     * first run of the reordered list is returned.
     */
    @Override
    @Transactional(readOnly = true)
    public Run getRunWithSortedChild(Long runId, RunTransformer.TransformOrder transformOrder,
            boolean includeEmptyRuns) {
        List<Run> rootRuns = new ArrayList<Run>();
        // The single root is wrapped in a list so the shared tree builder can be reused.
        rootRuns.add(getById(runId));
        List<Run> runs = getItemsSortedChild(rootRuns, transformOrder, includeEmptyRuns);
        Run rootRun = runs.get(0);
        List<Run> allRuns = RunUtils.getCopmositeRunWithDescendant(rootRun);
        for (Run run : allRuns) {
            Question question = run.getQuestion();
            if (question != null) {
                Hibernate.initialize(question.getQualificationRequirements());
            }
            Hibernate.initialize(run.getRunTags());
        }
        Hibernate.initialize(rootRun.getCreatedBy());
        Hibernate.initialize(rootRun.getScheduledUploadRequirement());
        Hibernate.initialize(rootRun.getDescription());
        Hibernate.initialize(rootRun.getCampaign());
        CampaignMap campaignMap = rootRun.getCampaignMap();
        if (campaignMap != null) {
            Hibernate.initialize(campaignMap.getCampaign().getMachineConfig());
        }
        Hibernate.initialize(rootRun.getCampaign().getCompositeWorkSetting());
        Set<CampaignMap> campaignMaps = rootRun.getCampaign().getCampaignMaps();
        Hibernate.initialize(campaignMaps);
        for (CampaignMap cm : campaignMaps) {
            Hibernate.initialize(cm.getCampaign());
        }
        List<Run> children = rootRun.getChildren();
        for (Run child : children) {
            Hibernate.initialize(child.getDescription());
            Hibernate.initialize(child.getCampaignMap());
            campaignMap = child.getCampaignMap();
            if (campaignMap != null) {
                Hibernate.initialize(campaignMap.getCampaign().getMachineConfig());
            }
            Hibernate.initialize(child.getCampaign());
        }
        return rootRun;
    }

    /**
     * An empty root list returns an empty list without querying. Otherwise every non-deleted run
     * sharing the roots' rootRunUUIDs is loaded once, and a RunTransformer built from that full
     * set reorders them against the roots in the requested order. includeEmptyRuns controls
     * whether empty runs are kept.
     */
    private List<Run> getItemsSortedChild(List<Run> rootRuns, RunTransformer.TransformOrder transformOrder,
            boolean includeEmptyRuns) {
        List<Run> runs = new ArrayList<Run>();
        if (!rootRuns.isEmpty()) {
            final List<Run> allRuns = getNonDeletetedByRoot(rootRuns);
            final RunTransformer transformer = new RunTransformer(allRuns, transformOrder);
            transformer.setIncludeEmptyRuns(includeEmptyRuns);
            runs = transformer.reorderAll(rootRuns);
            // Children lists are sorted recursively once the reorder is done.
            for (Run run : runs) {
                List<Run> children = run.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    sortRuns(children);
                }
            }
            // Expiration info also needs the direct children, so they are appended to a copy of
            // the root list. Tags and processing-issue flags are filled for the roots only.
            final List<Run> runsWithChildren = new ArrayList<Run>(runs);
            for (Run run : runs) {
                runsWithChildren.addAll(run.getChildren());
            }
            fillExpirationInfo(runsWithChildren);
            fillInTags(runs);
            verifyProcessingIssues(runs);
        }
        return runs;
    }

    /**
     * A null or empty root UUID returns an immutable empty list without querying. Otherwise it
     * returns the ids of all non-deleted runs in that process, in repository order.
     */
    @Override
    public List<Long> getRunIdsByRootRunUUID(String rootRunUUID) {
        if (StringUtils.isEmpty(rootRunUUID)) {
            return Collections.emptyList();
        }
        final List<Run> nonDeletedByRootUUID = getNonDeletedByRootUUID(rootRunUUID);
        final List<Long> runIds = new ArrayList<>();
        nonDeletedByRootUUID.stream().forEach((run) -> {
            runIds.add(run.getId());
        });
        return runIds;
    }

    /**
     * Varargs association names go to the repository's eager fetch; with none given this is a
     * plain UUID lookup.
     */
    @Override
    @Transactional(readOnly = true)
    public Run getByUUID(String uuid, String... associations) {
        return runRepository.getEager("uuid", uuid, associations);
    }

    @Override
    protected IRunRepository getRepository() {
        return runRepository;
    }

    /**
     * Sorts bottom-up. Each child's own children are sorted before the list holding it is sorted
     * with ChildRunComparator, so one call orders the whole subtree.
     */
    private void sortRuns(List<Run> childRuns) {
        for (Run childRun : childRuns) {
            if (!childRun.getChildren().isEmpty()) {
                sortRuns(childRun.getChildren());
            }
        }
        Collections.sort(childRuns, new ChildRunComparator());
    }

    /**
     * Uses each run's rootRunUUID, so passing a step instead of a root still loads its whole
     * process. Runs in INVISIBLE_STATUSES are excluded, and descriptions are joined.
     */
    private List<Run> getNonDeletetedByRoot(List<Run> rootRuns) {
        final List<String> uuids = new ArrayList<String>();
        for (Run parentRun : rootRuns) {
            uuids.add(parentRun.getRootRunUUID());
        }
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("rootRunUUID").in(uuids.toArray()));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(RunPredicates.INVISIBLE_STATUSES.toArray()));
        criteria.join(new String[] {"description"});
        return runRepository.findAll(criteria);
    }

    /**
     * Returns every run of the process except those in INVISIBLE_STATUSES; several step-level
     * methods build on it.
     */
    @Override
    public List<Run> getNonDeletedByRootUUID(String rootRunUUID) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("rootRunUUID").eq(rootRunUUID));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(RunPredicates.INVISIBLE_STATUSES.toArray()));
        return runRepository.findAll(criteria);
    }

    /**
     * Uses the same filter as getNonDeletedByRootUUID, narrowed to one executing type.
     */
    @Override
    public List<Run> getNonDeletedByRootUUIDAndType(String rootRunUUID, ExecutingTypeEnum executingType) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("rootRunUUID").eq(rootRunUUID));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(RunPredicates.INVISIBLE_STATUSES.toArray()));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("executingType").eq(executingType));
        return runRepository.findAll(criteria);
    }

    /**
     * Uses the same filter as the one-argument form, but joins the given associations and reads
     * through findAllNoCache.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getNonDeletedByRootUUID(String rootRunUUID, String... associations) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("rootRunUUID").eq(rootRunUUID));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(RunPredicates.INVISIBLE_STATUSES.toArray()));
        criteria.join(associations);
        return runRepository.findAllNoCache(criteria);
    }

    /**
     * Fetches description, campaign, campaign map and the map's campaign eagerly by id.
     */
    @Override
    @Transactional(readOnly = true)
    public Run getByIdWithCampaignMap(Long runId) {
        return getByIdEager(runId, "description", "campaign", "campaignMap",
                RunMeta.campaignMap().campaign().toString());
    }

    /**
     * Unlike getByUUID, runs in INVISIBLE_STATUSES are filtered out, so a hidden run's UUID yields
     * nothing.
     */
    @Override
    public List<Run> findNonDeletedByUUIDs(String... uuids) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("uuid").in((Object[]) uuids));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(RunPredicates.INVISIBLE_STATUSES.toArray()));
        return runRepository.findAll(criteria);
    }

    /**
     * Loads every run with that rootRunUUID using the given eager associations and no status
     * filter. It then loads tags, snapshots, campaign structure and the question's lists. Each run
     * must have a campaign.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> getInitializedRunsByRoot(String rootRun, String... associations) {
        List<Run> runs = getRepository().findEager("rootRunUUID", rootRun, associations);
        for (Run run : runs) {
            Hibernate.initialize(run.getRunTags());
            Hibernate.initialize(run.getSnapshots());
            Hibernate.initialize(run.getCampaign().getCampaignStructure());
            Question question = run.getQuestion();
            if (question != null) {
                Hibernate.initialize(question.getRestrictedCountries());
                Hibernate.initialize(question.getInstructionItems());
                Hibernate.initialize(question.getFaqItems());
                Hibernate.initialize(question.getAnswers());
                Hibernate.initialize(question.getTemplates());
            }
        }
        return runs;
    }

    /**
     * Loads the tags of all runs in one IN query and groups them by run id. Null or empty input
     * leaves the runs untouched.
     */
    private void fillInTags(final List<Run> runs) {
        if (!CollectionUtils.isEmpty(runs)) {
            final Stream<Long> runIds = runs.stream().map(Run::getId);
            final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                    .add(SimpleCriteriaBuilder.Expression.forName(RunTagMeta.run().id()).in(runIds.toArray()));
            final List<RunTag> tags = runTagRepository.findAll(criteria);
            final Map<Long, List<RunTag>> runTags = tags.stream()
                    .collect(Collectors.groupingBy(rt -> rt.getRun().getId()));
            for (Run run : runs) {
                // computeIfAbsent gives a run without tags a new empty list, so getRunTags is
                // never null afterwards.
                run.setRunTags(runTags.computeIfAbsent(run.getId(), rt -> new ArrayList<>()));
            }
        }
    }

    /**
     * Empty or null input returns an immutable empty set without querying.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<String> getRunsWithSnapshots(Set<String> runUuids) {
        if (CollectionUtils.isEmpty(runUuids)) {
            return Collections.emptySet();
        }
        return snapshotRepository.getRunsWithSnapshot(runUuids);
    }

    /**
     * Uses limit 1 without an order, so any matching non-deleted run of that campaign and
     * origination may come back. Returns null when there is none.
     */
    @Transactional(readOnly = true)
    @Override
    public Run findFirstRunByCampaignAndOrigination(Long campaignId, Origination origination) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName(RunMeta.campaign().id()).eq(campaignId))
                .add(SimpleCriteriaBuilder.Expression.forName(RunMeta.campaign().origination()).eq(origination))
                .add(SimpleCriteriaBuilder.Expression.forName("status")
                        .notIn(RunStatusEnum.DELETED_STATUSES.toArray())).setLimit(1);
        List<Run> runs = runRepository.findAll(criteria);
        Run res = null;
        if (CollectionUtils.isNotEmpty(runs)) {
            res = runs.get(0);
        }
        return res;
    }

    /**
     * Both expressions go into the disjunction group "rootcondition", next to the campaign filter.
     * Ordering by id descending with limit 1 picks the matching run with the highest id. The query
     * goes through the enriched getItems, and the description's step description map is loaded
     * before return. Returns null when nothing matches.
     */
    @Transactional(readOnly = true)
    @Override
    public Run findLastRootRunByCampaignId(final Long campaignId) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName(RunMeta.campaign().id()).eq(campaignId))
                .addDisjunction("rootcondition",
                        SimpleCriteriaBuilder.Expression.forName("status").eq(RunStatusEnum.DRAFT))
                .addDisjunction("rootcondition", SimpleCriteriaBuilder.Expression.forName("uuid").eqp("rootRunUUID"))
                .addOrder(SimpleCriteriaBuilder.Expression.forName("id").order(SimpleCriteriaBuilder.Order.DESCENDING))
                .setLimit(1);
        final List<Run> runs = getItems(criteria);
        if (!runs.isEmpty()) {
            Run run = runs.get(0);
            Hibernate.initialize(run.getDescription().getStepDescriptionMap());
            return run;
        }
        return null;
    }

    /**
     * Only a composite run that is not itself the root triggers a lookup, which loads the root
     * with its campaign and run tags. Any other run is returned as given.
     */
    @Override
    public Run findRootRun(Run run) {
        if (run.isComposite() && !run.getUuid().equals(run.getRootRunUUID())) {
            return getByUUID(run.getRootRunUUID(), "campaign", "runTags");
        }
        return run;
    }

    /**
     * Wraps the single UUID in an IN filter and returns what getPreviousSubmissionReturnPercentage
     * yields for it, with the given event id excluded.
     */
    @Override
    @Transactional(readOnly = true)
    public long getPreviouslyReturnedHitCount(final String runUuid, final Long excludedEventId) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("run.uuid").in(new Object[] {runUuid}));
        return statisticRepository.getPreviousSubmissionReturnPercentage(excludedEventId, criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<Run> findRunsByQuestion(Question question) {
        return runRepository.findEager("question", question, new String[] {"description"});
    }

    @Override
    @Transactional(readOnly = true)
    public List<Run> findTasksInfo(final ExecutingTypeEnum executingType, final Boolean isSandbox,
            final RunStatusEnum... statuses) {
        return runRepository.getRunsWithStatuses(executingType, isSandbox, statuses);
    }

    /**
     * Works like findTasksInfo, but also loads the creator of each run.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findTasksInfoWithDependencies(final ExecutingTypeEnum executingType, final Boolean isSandbox,
            final RunStatusEnum... statuses) {
        final List<Run> runs = runRepository.getRunsWithStatuses(executingType, isSandbox, statuses);
        for (Run run : runs) {
            Hibernate.initialize(run.getCreatedBy());
        }
        return runs;
    }

    @Transactional(readOnly = true)
    @Override
    public Long getRunsCountWithStatuses(ExecutingTypeEnum executingType, Boolean isSandbox, final Date startDate,
            final RunStatusEnum... statuses) {
        return runRepository.getRunsCountWithStatuses(executingType, isSandbox, startDate, statuses);
    }

    @Transactional(readOnly = true)
    @Override
    public List<Run> getActiveRunsWithPriceRule() {
        return runRepository.getActiveRunsWithPriceRule();
    }

    /**
     * An empty worker set returns 0 without touching assignments or statistics. Otherwise
     * assignments are retracted first, then each worker is recorded against the run. The result is
     * the retracted-assignment count from the assignment service.
     */
    @Override
    public int retractRunWorker(Long runId, Set<String> workerNativeIds) {
        if (workerNativeIds.isEmpty()) {
            return 0;
        }
        int res = retractWorkerAssignments(runId, workerNativeIds);
        addWorkersToRunRetractionList(runId, workerNativeIds);
        return res;
    }

    /**
     * Resolves the UUID to an id and throws NotFoundException for an unknown run.
     */
    @Override
    public int retractWorkersAnswers(String instanceUUID, Set<String> workerIds) {
        Run run = getByUUID(instanceUUID);
        if (run == null) {
            throw new NotFoundException("Can't find instance with UUID " + instanceUUID);
        }
        return retractRunWorker(run.getId(), workerIds);
    }

    /**
     * A RunWorkerStatistics row per run and worker marks the retraction. A worker that already has
     * one is only logged, so repeated calls create no duplicates. The run is loaded once for each
     * new row.
     */
    private void addWorkersToRunRetractionList(Long runId, Collection<String> workerNativeIds) {
        for (String workerNativeId : workerNativeIds) {
            final RunWorkerStatistics runWorkerStatistics = runWorkerStatisticsService.getByRunAndWorker(runId,
                    workerNativeId);
            if (runWorkerStatistics == null) {
                final Run run = getById(runId);
                final Worker worker = workerService.getByNativeId(workerNativeId);
                final RunWorkerStatistics newRunWorkerStatistics = new RunWorkerStatistics(run, worker);
                runWorkerStatisticsService.save(newRunWorkerStatistics);
                logger.info("Added worker #{} into run #{} retracted list", workerNativeId, run.getUuid());
            } else {
                logger.info("Worker {} is already retracted from run #{}", workerNativeId, runId);
            }
        }
    }

    private int retractWorkerAssignments(Long runId, Set<String> workerNativeIds) {
        final int res = assignmentService.retractWorkersAssignmentsFromRun(workerNativeIds, runId);
        // The three values go into one Object array, which fills the three placeholders of the log
        // message.
        Object[] logParams = {res, workerNativeIds, runId};
        logger.info("Retracted {} assignments of worker #{} from run #{}", logParams);
        return res;
    }

    /**
     * Set.add returns false for a UUID already collected, so a child reached by a second path is
     * neither counted nor walked again. Example: A has children B and C, both with child D; D is
     * visited once.
     */
    private void addDescendantRunUuids(Run run, Set<String> childRunUuids) {
        List<Run> childRuns = findChildRuns(run.getChildrenRunUUID());
        for (Run childRun : childRuns) {
            if (childRunUuids.add(childRun.getUuid())) {
                addDescendantRunUuids(childRun, childRunUuids);
            }
        }
    }

    @Transactional(readOnly = true)
    @Override
    public List<String> findModerationCampaignRunUuids() {
        return runRepository.findModerationCampaignRunUuids();
    }

    @Override
    @Transactional(readOnly = true)
    public String getLastQualificationTaskUUID(String campaignUUID) {
        return runRepository.getLatestQualificationTaskUUID(campaignUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public TaskDisplayPriority findRunPriorityByName(String name) {
        return runPriorityRepository.getByProperty("name", name);
    }

    @Transactional(readOnly = true)
    @Override
    public TaskDisplayPriority getNormalPriority() {
        return runPriorityRepository.getNormal();
    }

    @Override
    public List<String> getRunEndpointDriverIds(String uuid) {
        return runRepository.getRunEndpointDriverIds(uuid);
    }

    /**
     * Loads by UUID, sets the due date and saves the run.
     */
    @Override
    public Run updateDueDate(String runUUID, Date dueDate) {
        Run run = getByUUID(runUUID);
        run.setDueDate(dueDate);
        return save(run);
    }

    /**
     * Reads the run with the repository's fetchByIdExclusive, then loads its campaign and
     * description.
     */
    @Override
    public Run fetchByIdExclusiveWithDependencies(final Long runId) {
        final Run run = runRepository.fetchByIdExclusive(runId);
        Hibernate.initialize(run.getCampaign());
        Hibernate.initialize(run.getDescription());
        return run;
    }

    /**
     * Marks the run DELETED and has each parent drop its UUID before the run is saved. The run's
     * own children are not handed to those parents, unlike in excludeRunFromExecutionTree.
     */
    @Override
    public void deleteRunFromExecutionTree(Long runId) {
        Run deletedRun = getById(runId);
        deletedRun.setStatus(RunStatusEnum.DELETED);
        fixChildParentLinks(deletedRun);
        save(deletedRun);
    }

    /**
     * Each parent in the comma list is loaded, given null as the replacement for this run's UUID
     * through modifyChildrenUUID, and saved separately. A null parent string means there is
     * nothing to update.
     */
    private void fixChildParentLinks(Run deletedRun) {
        String runUUID = deletedRun.getUuid();
        String parentUUIDs = deletedRun.getParentRunUUID();
        if (parentUUIDs != null) {
            StringTokenizer tkn = new StringTokenizer(parentUUIDs, RUN_UUID_DELIMITER);
            while (tkn.hasMoreElements()) {
                String pUUID = tkn.nextToken();
                Run parentRun = getByUUID(pUUID);
                parentRun.modifyChildrenUUID(runUUID, null);
                save(parentRun);
            }
        }
    }

    /**
     * Splices a run out of the tree without changing or saving the run itself. Each parent's
     * modifyChildrenUUID receives the run's UUID together with the run's children string, and each
     * child's modifyParentUUID receives it with the run's parents string. Example: for A → B → C
     * with B excluded, A is handed C and C is handed A. Parents are saved before children.
     */
    @Override
    public void excludeRunFromExecutionTree(Run run) {
        String runUUID = run.getUuid();
        String parentUUIDs = run.getParentRunUUID();
        String childrenUUIDs = run.getChildrenRunUUID();
        if (run.getParentRunUUID() != null) {
            StringTokenizer tkn = new StringTokenizer(run.getParentRunUUID(), RUN_UUID_DELIMITER);
            while (tkn.hasMoreElements()) {
                String pUUID = tkn.nextToken();
                Run parent = getByUUID(pUUID);
                parent.modifyChildrenUUID(runUUID, childrenUUIDs);
                save(parent);
            }
        }
        if (run.getChildrenRunUUID() != null) {
            StringTokenizer tkn = new StringTokenizer(run.getChildrenRunUUID(), RUN_UUID_DELIMITER);
            while (tkn.hasMoreElements()) {
                String cUUID = tkn.nextToken();
                Run child = getByUUID(cUUID);
                child.modifyParentUUID(runUUID, parentUUIDs);
                save(child);
            }
        }
    }

    @Transactional(readOnly = true)
    @Override
    public Map<String, Long> getTotalRecordsCount(String... runUUIDs) {
        return statisticRepository.getMultipleTotalRecordsCount(runUUIDs);
    }

    /**
     * Finds completed runs of the campaign that have a source, have not yet had a snapshot put to
     * it, and are below the attempt limit, oldest start first. Example: with maxAttempCount 3, a
     * run at 3 attempts drops out.
     */
    @Transactional(readOnly = true)
    @Override
    public List<Run> findCompletedRunsForDataSourceSnapshots(Campaign campaign, int maxAttempCount) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("source").isNotNull())
                .add(SimpleCriteriaBuilder.Expression.forName(RunMeta.runInfo().snapshotPutToSource()).eq(false))
                .add(SimpleCriteriaBuilder.Expression.forName(RunMeta.runInfo().snapshotGenerationAttemptCount())
                        .lt(maxAttempCount))
                .add(SimpleCriteriaBuilder.Expression.forName("campaign").eq(campaign))
                .add(SimpleCriteriaBuilder.Expression.forName("status").eq(RunStatusEnum.COMPLETED))
                .add(SimpleCriteriaBuilder.Expression.forName("startDate")
                        .setOrder(SimpleCriteriaBuilder.Order.ASCENDING));
        return runRepository.findAll(criteria);
    }

    /**
     * Finds runs with a source that are still open, meaning not COMPLETED, DELETING or DELETED,
     * oldest start first.
     */
    @Transactional(readOnly = true)
    @Override
    public List<Run> findRunsForDataSourceStatistics(Campaign campaign) {
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("source").isNotNull())
                .add(SimpleCriteriaBuilder.Expression.forName("campaign").eq(campaign))
                .add(SimpleCriteriaBuilder.Expression.forName("status").notIn(RunStatusEnum.COMPLETED,
                        RunStatusEnum.DELETING, RunStatusEnum.DELETED))
                .add(SimpleCriteriaBuilder.Expression.forName("startDate")
                        .setOrder(SimpleCriteriaBuilder.Order.ASCENDING));
        return runRepository.findAll(criteria);
    }

    /**
     * Finds runs in PROCESSING with forceComplete set, using the caller's eager attributes.
     */
    @Transactional(readOnly = true)
    @Override
    public List<Run> findRunsForForceComplete(String... eagerAttributes) {
        final Map<String, Object> properties = Maps.newHashMapWithExpectedSize(2);
        properties.put("status", RunStatusEnum.PROCESSING);
        properties.put("forceComplete", true);
        return runRepository.findEagerByProperties(properties, eagerAttributes);
    }

    @Transactional(readOnly = true)
    @Override
    public Run getByCampaignMap(String rootRunUuid, CampaignMap campaignMap) {
        final Map<String, Object> properties = Maps.newHashMapWithExpectedSize(2);
        properties.put("rootRunUUID", rootRunUuid);
        properties.put("campaignMap", campaignMap);
        // Iterables.getFirst with a null default gives null when nothing matches, and
        // initializeRun then does nothing.
        Run run = Iterables.getFirst(runRepository.findEagerByProperties(properties, RUN_EAGER_ATTRIBUTES), null);
        initializeRun(run);
        return run;
    }

    @Override
    public RunInfo saveRunInfo(RunInfo runInfo) {
        return runInfoRepository.merge(runInfo);
    }

    /**
     * Builds the main-data file record with a new UUID, the data store, the file base's separator
     * if one exists, the name, the run link and the encoding. The MIME type is guessed from the
     * filename by MimetypesFileTypeMap, which falls back to application/octet-stream for unknown
     * extensions. The file is added to the run's files and the run saved.
     */
    @Override
    public void addMainFile(final Long dataStoreId, final Run run, final String filename, final String encoding) {

        FileEntity fileEntity = new FileEntity();
        fileEntity.setUuid(UUIDUtils.generateUUID());
        DataStore dataStore = dataStoreService.getById(dataStoreId);
        setupSeparatorForFile(dataStoreId, fileEntity);
        fileEntity.setDataStore(dataStore);
        fileEntity.setName(filename);
        fileEntity.setRun(run);
        fileEntity.setFileDataType(FileDataType.MAIN_DATA);
        fileEntity.setFileEncoding(encoding);
        final MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
        fileEntity.setType(mimeTypesMap.getContentType(filename));
        run.getFiles().add(fileEntity);
        save(run);
    }

    /**
     * When no file base matches the data store, the separator stays unset.
     */
    private void setupSeparatorForFile(Long dataStoreId, FileEntity fileEntity) {
        FileBase fileBase = fileBaseService.getByDataStoreIdWithSeparator(dataStoreId);
        if (fileBase != null) {
            String separator = fileBase.getSeparator();
            fileEntity.setSeparator(separator);
        }
    }

    @Override
    public void updateRunRecordProcessingStatus(Long runId, RunRecordProcessingStatus recordProcessingStatus) {
        Run run = getById(runId);
        run.setRecordProcessingStatus(recordProcessingStatus);
        save(run);
    }

    /**
     * A direct repository update; its boolean result is passed straight through and becomes
     * updateStatusForInactiveStep's result.
     */
    @Override
    public boolean updateRunStatus(Long runId, RunStatusEnum runStatus) {
        return runRepository.updateRunStatus(runId, runStatus);
    }

    /**
     * Loads the campaign map and its campaign for each active run that has a map.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Run> findActiveRunsByRootRunUUID(String uuid) {
        List<Run> activeRuns = runRepository.findActiveRunsByRootRunUUID(uuid);
        for (Run run : activeRuns) {
            CampaignMap campaignMap = run.getCampaignMap();
            if (campaignMap != null) {
                Hibernate.initialize(campaignMap);
                Hibernate.initialize(campaignMap.getCampaign());
            }
        }
        return activeRuns;
    }

    @Override
    @Transactional(readOnly = true)
    public String getRootRunUuid(String runUuid) {
        return runRepository.getRootRunUuid(runUuid);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, RunProcessUuidPair> loadRunProcessUuidsByIds(Collection<Long> runIds) {
        return runRepository.loadRunProcessUuidsByIds(runIds);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> getRunIdsForProgressUpdate() {
        return runRepository.getRunIdsForProgressUpdate();
    }

    @Override
    public void updateRunWorkerCount(Long runId) {
        runRepository.updateRunWorkerCount(runId);
    }

    @Override
    public void updateRunCompletedHitCount(Long runId) {
        runRepository.updateRunCompletedHitCount(runId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getStuckHumanRunUuids() {
        return runRepository.getStuckHumanRunUuids();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getReadyToProceedMachineRunIds() {
        return runRepository.getReadyToProceedMachineRunIds();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> findNewExecutableMachineRuns() {
        // Uses the default retry limit, so the repository's candidate check applies the same
        // threshold as verifyProcessingIssues.
        return runRepository.findNewExecutableMachineRuns(processingRetryService.getDefaultMaximumProcessingCount());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isMachine(String runUUID) {
        // Loads the run by UUID just to read its type.
        Run run = getByUUID(runUUID);
        return run.isMachine();
    }

    /**
     * Moving a process to PROCESSING also resets the paused flags of its completed steps; any
     * other status only updates the root.
     */
    @Override
    public void updateBusinessProcessStatus(String rootRunUuid, BusinessProcessStatusEnum status) {
        runRepository.updateBusinessProcessStatus(rootRunUuid, status);
        if (status == BusinessProcessStatusEnum.PROCESSING) {
            runRepository.resetPausedFlagsForCompletedSteps(rootRunUuid);
        }
        logger.debug("Updated BP #{} status to {}", rootRunUuid, status);
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign getActiveCampaign(String runUUID) {
        Run run = getByUUID(runUUID);
        Campaign activeCampaign = run.getActiveCampaign();
        Hibernate.initialize(activeCampaign);
        return activeCampaign;
    }

    /**
     * Resolves the id and delegates to the Run overload.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isInactiveBusinessProcessStep(Long runId) {
        Run run = getById(runId);
        return isInactiveBusinessProcessStep(run);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isInactiveBusinessProcessStep(String runUuid) {
        Run run = getByUUID(runUuid);
        return isInactiveBusinessProcessStep(run);
    }

    /**
     * A non-composite run is never an inactive step. For a composite run the root is loaded and
     * its business process status is checked against BusinessProcessStatusEnum.INACTIVE.
     */
    private boolean isInactiveBusinessProcessStep(Run run) {
        boolean res = false;
        if (run.isComposite()) {
            Run rootRun = getByUUID(run.getRootRunUUID());
            res = BusinessProcessStatusEnum.INACTIVE.contains(rootRun.getBusinessProcessStatus());
        }
        return res;
    }

    @Override
    public void changeStatusForInactiveRun(String runUuid) {
        Run run = getByUUID(runUuid);
        changeStatusForInactiveStep(run);
    }

    @Override
    public void changeStatusForInactiveRun(Long runId) {
        Run run = getById(runId);
        changeStatusForInactiveStep(run);
    }

    @Override
    public void updateRunTotalAssignmentCount(Long runId) {
        runRepository.updateRunTotalAssignmentCount(runId);
    }

    /**
     * Finds a run of that process bound to the campaign map id, excluding DELETED and DELETING
     * runs.
     */
    @Override
    public Run findStepByCampaignMap(String rootRunUuid, Long campaignMapId) {
        SimpleCriteriaBuilder scb = new SimpleCriteriaBuilder();
        scb.add(SimpleCriteriaBuilder.Expression.forName(RunMeta.campaignMap().id()).eq(campaignMapId));
        scb.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(new Object[] {RunStatusEnum.DELETED, RunStatusEnum.DELETING}));
        scb.add(SimpleCriteriaBuilder.Expression.forName("rootRunUUID").eq(rootRunUuid));
        return runRepository.findAny(scb);
    }

    /**
     * Brings a composite step in line with its root's business process status. PAUSE pauses it.
     * COMPLETED and DELETED set the matching run status and mark a machine run's unfinished hits
     * FORCE_ENDED. PROCESSING and any other status return early without saving. Non-composite runs
     * are ignored.
     */
    private void changeStatusForInactiveStep(Run run) {
        if (run.isComposite()) {
            Run rootRun = getByUUID(run.getRootRunUUID());

            boolean updated;
            BusinessProcessStatusEnum bpStatus = rootRun.getBusinessProcessStatus();
            switch (bpStatus) {
                case PAUSE:
                    updated = pauseRun(run);
                    break;
                case COMPLETED:
                    updated = updateStatusForInactiveStep(run, RunStatusEnum.COMPLETED,
                            AwsHitProcessingStatusEnum.FORCE_ENDED);
                    break;
                case DELETED:
                    updated = updateStatusForInactiveStep(run, RunStatusEnum.DELETED,
                            AwsHitProcessingStatusEnum.FORCE_ENDED);
                    break;
                case PROCESSING:
                    logger.debug("No action is required for active BP step {}", run.getUuid());
                    return;
                default:
                    logger.debug("Unsupported status '{}' for BP step {}", bpStatus, run.getUuid());
                    return;
            }

            // An event is registered on the root only when the status update reports true. The run
            // is saved in every handled case, which also persists the paused flag that pauseRun
            // sets.
            if (updated) {
                logger.debug("Status of inactive BP step '{}' was changed to {}", run.getUuid(), bpStatus);
                String description = String.format("Stopped step '%s' execution because of its BP " + "inactive '%s' status",
                        run.getUuid(), bpStatus);
                eventTrackingService.registerRunInfoEvent("Inactive step", description, rootRun);
            } else {
                logger.debug("Inactive BP step '{}' was already in inactive state", run.getUuid());
            }
            save(run);
        }
    }

    /**
     * A run already in a PAUSE_STATUSES state returns false with nothing changed. Otherwise the
     * description's paused flag is set and the status moves to PAUSE, and a machine run's
     * unfinished hits become PAUSED.
     */
    private boolean pauseRun(Run run) {
        if (RunStatusEnum.PAUSE_STATUSES.contains(run.getStatus())) {
            // run is already paused
            return false;
        }

        run.getDescription().setPaused(true);
        return updateStatusForInactiveStep(run, RunStatusEnum.PAUSE, AwsHitProcessingStatusEnum.PAUSED);
    }

    /**
     * The status write is skipped when the run already has the target status, leaving updated
     * false. Machine hits are still moved to the given hit status either way. Example: a machine
     * run already COMPLETED returns false, yet its unfinished hits are set FORCE_ENDED.
     */
    private boolean updateStatusForInactiveStep(Run run, RunStatusEnum status,
            AwsHitProcessingStatusEnum hitProcessingStatus) {
        boolean updated = false;
        if (status != run.getStatus()) {
            updated = updateRunStatus(run.getId(), status);
        }
        if (run.isMachine()) {
            setRunHitsNotDoneToStatus(run.getId(), hitProcessingStatus);
        }
        return updated;
    }

    /**
     * Ignores null. Loads campaign maps, run tags, description and question; the campaign
     * structure is loaded only for non-composite campaigns. The run must have a campaign.
     */
    private void initializeRun(final Run run) {
        if (run != null) {
            Hibernate.initialize(run.getCampaign().getCampaignMaps());
            Hibernate.initialize(run.getRunTags());
            initializeRunDescription(run);
            initializeQuestion(run.getQuestion());
            if (!run.getCampaign().isComposite()) {
                Hibernate.initialize(run.getCampaign().getCampaignStructure());
            }
        }
    }

    /**
     * Ignores null. Loads restricted countries, instructions, FAQ items, answers, templates with
     * their questions, requirements, and rule maps with their business rules. It also loads the
     * preset's requirements, and when present, the work setting's steps, answers, items and
     * template.
     */
    private void initializeQuestion(Question question) {
        if (question != null) {
            Hibernate.initialize(question.getRestrictedCountries());
            Hibernate.initialize(question.getInstructionItems());
            Hibernate.initialize(question.getFaqItems());
            Hibernate.initialize(question.getAnswers());
            Hibernate.initialize(question.getTemplates());
            for (Template template : question.getTemplates()) {
                Hibernate.initialize(template.getQuestions());
            }
            Hibernate.initialize(question.getQualificationRequirements());
            Hibernate.initialize(question.getQuestionRuleMaps());
            for (QuestionRuleMap map : question.getQuestionRuleMaps()) {
                Hibernate.initialize(map.getBusinessRule());
            }
            QualificationPreset qualificationPreset = question.getQualificationPreset();
            if (qualificationPreset != null) {
                Hibernate.initialize(qualificationPreset.getQualificationRequirements());
            }

            WorkSetting workSetting = question.getWorkSetting();
            if (workSetting != null) {
                Hibernate.initialize(workSetting.getWorkSettingSteps());
                Hibernate.initialize(workSetting.getAnswers());
                Hibernate.initialize(workSetting.getItems());
                Hibernate.initialize(workSetting.getTemplate());
            }
        }
    }

    /**
     * A missing description is replaced on the entity with a new empty RunDescription, so callers
     * never see null. An existing description gets its attributes and preview scheme loaded.
     */
    private void initializeRunDescription(Run run) {
        if (run.getDescription() == null) {
            run.setDescription(new RunDescription());
        } else {
            Hibernate.initialize(run.getDescription().getAttributes());
            Hibernate.initialize(run.getDescription().getWorkSpacePreviewScheme());
        }
    }

    /**
     * Picks the most recently started non-deleted run in which the worker has day activity. A
     * non-blank qualification UUID and a given campaign id narrow the match further. Limit 1 with
     * startDate descending yields one run or null, the campaign is joined, and the getItems
     * enrichment applies.
     */
    @Override
    public Run getRunForBonus(String nativeWorkerId, Long campaignId, String qualificationUuid) {
        final SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status")
                .notIn(RunStatusEnum.DELETED_STATUSES.toArray()));
        criteria.add(SimpleCriteriaBuilder.Expression.forName(RunMeta.workerDayActivities().nativeWorkerId())
                .eq(nativeWorkerId));
        if (StringUtils.isNotBlank(qualificationUuid)) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName(RunMeta.question().accuracyBasedQualificationUuid())
                    .eq(qualificationUuid));
        }
        if (campaignId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName(RunMeta.campaign().id()).eq(campaignId));
        }
        criteria.addOrder(SimpleCriteriaBuilder.Expression.forName("startDate")
                .order(SimpleCriteriaBuilder.Order.DESCENDING));
        criteria.join(new String[] {"campaign"});
        criteria.setLimit(1);
        final List<Run> result = getItems(criteria);
        return CollectionUtils.isEmpty(result) ? null : result.iterator().next();
    }

    @Override
    public RunStatusEnum getRunStatus(Long runId) {
        return runRepository.getRunStatus(runId);
    }

    /**
     * Loads and merges through the repository directly, bypassing this class's save.
     */
    @Override
    public Run setPausedFlag(long runId, boolean paused) {
        Run run = runRepository.getById(runId);
        run.getDescription().setPaused(paused);
        return runRepository.merge(run);
    }

    /**
     * Only the current prices are replaced; the description's base prices stay as they are.
     */
    @Override
    public Run updateCurrentCrowdPrices(long runId, Set<CrowdPrice> crowdPrices) {
        Run run = getById(runId);
        run.getDescription().setCurrentCrowdPrices(crowdPrices);
        logger.debug("Updated price for run {} with value {}", runId, crowdPrices);
        return save(run);
    }

    /**
     * A run not yet started has no active steps. Otherwise the result holds every non-deleted run
     * of its process that reports itself active, which can include the run itself.
     */
    @Override
    public Set<Run> getActiveSteps(Run run) {
        Set<Run> activeSteps = new HashSet<>();
        if (RunUtils.isStarted(run)) {
            List<Run> steps = getNonDeletedByRootUUID(run.getRootRunUUID());
            for (Run step : steps) {
                if (step.isActive()) {
                    activeSteps.add(step);
                }
            }
        }
        return activeSteps;
    }

    /**
     * Counts runs of the process whose status lies outside INACTIVE_STATUSES.
     */
    @Override
    public int getActiveStepsCount(String rootRunUuid) {
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(SimpleCriteriaBuilder.Expression.forName("rootRunUUID").eq(rootRunUuid));
        criteria.add(SimpleCriteriaBuilder.Expression.forName("status").notIn(RunStatusEnum.INACTIVE_STATUSES.toArray()));
        return runRepository.getCountByCriteria(criteria);
    }

    /**
     * A null root logs a warning and returns. Steps are matched by their active campaign's UUID. A
     * matched step gets its base and current crowd prices set to the same set, and its preview
     * scheme loaded by id together with the preview data, or both cleared when no scheme id is
     * given. Steps without an entry are neither changed nor saved.
     */
    @Override
    public void updateStartedStepProperties(String rootRunUuid, Map<String, StepDescription> descriptions) {
        if (rootRunUuid == null) {
            logger.warn("Update of step prices for null root run UUID");
            return;
        }
        final List<Run> descendants = getNonDeletedByRootUUID(rootRunUuid);
        for (Run run : descendants) {
            String campaignUuid = run.getActiveCampaign().getUuid();
            StepDescription stepDescription = descriptions.get(campaignUuid);
            if (stepDescription != null) {
                Set<CrowdPrice> prices = stepDescription.getCrowdPrices();
                run.getDescription().setCrowdPrices(prices);
                run.getDescription().setCurrentCrowdPrices(prices);

                Long wsPreviewSchemeId = stepDescription.getWorkSpacePreviewSchemeId();
                if (wsPreviewSchemeId != null) {
                    FieldSchema wsPreviewScheme = fieldSchemaService.getById(wsPreviewSchemeId);
                    run.getDescription().setWorkSpacePreviewScheme(wsPreviewScheme);
                    run.getDescription().setWorkSpacePreviewData(stepDescription.getWorkSpacePreviewData());
                } else {
                    run.getDescription().setWorkSpacePreviewData(null);
                    run.getDescription().setWorkSpacePreviewScheme(null);
                }
                save(run);
            }
        }
    }

    /**
     * Counts human runs whose description uses the workforce; the statuses go in as a list under
     * "status".
     */
    @Override
    public long countByWorkforceId(final Long workforceId, final RunStatusEnum... statuses) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("description.workforce.id", workforceId);
        params.put("status", Arrays.asList(statuses));
        params.put("executingType", ExecutingTypeEnum.HUMAN);
        return runRepository.countByProperties(params);
    }

    /**
     * Returns the last snapshot in list order and reads its data store's value, so that lazy data
     * is loaded while the session is open. Callers check first that the list is not empty.
     */
    private Snapshot getLastSnapshotWithInitDataStore(final Run run) {
        final Snapshot snapshot = run.getSnapshots().get(run.getSnapshots().size() - 1);
        snapshot.getDataStore().getValue();
        return snapshot;
    }

    /**
     * Loads the machine config's answers and source, plus the machine work setting's answers when
     * one exists.
     */
    private void initializeMachineConfig(final MachineConfig machineConfig) {
        Hibernate.initialize(machineConfig.getAnswers());
        Hibernate.initialize(machineConfig.getSource());

        if (machineConfig.getMachineWorkSetting() != null) {
            Hibernate.initialize(machineConfig.getMachineWorkSetting().getAnswers());
        }
    }

    @Override
    public List<String> findActiveProcessesRootRuns(Long campaignId) {
        return runRepository.findActiveProcessesRootRuns(campaignId);
    }

    /**
     * Loads the creator and description of the found run; null passes through.
     */
    @Override
    public Run findLastRunByActiveCampaign(Long campaignId) {
        Run run = runRepository.findLastRunByActiveCampaign(campaignId);
        if (run != null) {
            Hibernate.initialize(run.getCreatedBy());
            Hibernate.initialize(run.getDescription());
            Hibernate.initialize(run.getCreatedBy());
        }
        return run;
    }

    @Override
    public Run findLastRunByActiveCampaign(String campaignUUID) {
        return runRepository.findLastRunByActiveCampaign(campaignUUID);
    }

    /**
     * Turns the completed-status set into the array form the repository takes.
     */
    @Override
    public List<Run> findOutdatedRootRuns(Date endDate) {
        final RunStatusEnum[] statuses = RunStatusEnum.COMPLETED_STATUSES
                .toArray(new RunStatusEnum[RunStatusEnum.COMPLETED_STATUSES.size()]);
        return runRepository.findRootRunsByEndDateAndStatuses(endDate, statuses);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Run> findChildrenByRootUUIDs(String... uuid) {
        return runRepository.findRunsByRootUuids(uuid);
    }

    @Override
    public void setRunPurgedWithRootUUID(String uuid) {
        runRepository.updateRunPurgedWithRootUUID(uuid);
    }

    /**
     * Empty input returns an immutable empty list without querying.
     */
    @Override
    public List<Run> findRunsOfActiveBPsByStepUuids(Set<String> stepUuids) {
        if (stepUuids.isEmpty()) {
            return Collections.emptyList();
        }
        return runRepository.findRunsOfActiveBPsByStepUuids(stepUuids);
    }

    /**
     * Runs two queries: the ids of runs in ACTIVE_STATUSES_WITH_DRAFT, then the runs for those
     * ids.
     */
    @Override
    public List<Run> findActiveRunsByCampaign(Long campaignId) {
        List<Long> runIds = runRepository.findRunIdsByCampaign(campaignId, RunStatusEnum.ACTIVE_STATUSES_WITH_DRAFT);
        return runRepository.getByIds(runIds);
    }

    /**
     * Resolves a process step to its campaign and, if it exists yet, its run. An existing run
     * gives its map's campaign and the run. Without a run the campaign map is looked up by UUID
     * and its campaign used. Failing that, the campaign UUID is read from the root campaign's
     * composite structure XML and loaded from the campaign repository. Both fallbacks pair the
     * campaign with a null run.
     */
    @Override
    public Pair<Campaign, Run> getStepByRootRunUuidAndCampaignMapUuid(String rootRunUuid, String campaignMapUuid) {
        Map<String, Object> props = ImmutableMap.<String, Object>of("rootRunUUID", rootRunUuid,
                RunMeta.campaignMap().uuid(), campaignMapUuid);
        List<Run> runs = runRepository.findByProperties(props);
        Pair<Campaign, Run> res;
        if (runs.isEmpty()) {
            CampaignMap step = campaignMapService.getByUUID(campaignMapUuid);
            if (step == null) {
                Run rootRun = getByUUID(rootRunUuid);
                String structureXml = rootRun.getCampaign().getCompositeStructureXml();
                String taskUuid = WorkflowDesignerUtil.getCampaignUuidByCampaignMapUuid(structureXml, campaignMapUuid);
                Campaign campaign = campaignRepository.getByProperty("uuid", taskUuid);
                res = Pair.of(campaign, null);
            } else {
                res = Pair.of(step.getCampaign(), null);
            }
        } else {
            Run run = runs.get(0);
            res = Pair.of(run.getCampaignMap().getCampaign(), run);
        }
        return res;
    }

    /**
     * Returns the first file of that data type, in the run's file order, or null when none
     * matches.
     */
    @Override
    @Transactional(readOnly = true)
    public FileEntity getRunFileByType(String runUuid, FileDataType type) {
        Run run = getByUUID(runUuid);
        for (FileEntity file : run.getFiles()) {
            if (file.getFileDataType() == type) {
                return file;
            }
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public Long getIdByUuid(String uuid) {
        return runRepository.getIdByProperty("uuid", uuid);
    }

    @Override
    public boolean compositeRunHasActiveRuns(String rootRunUuid) {
        return runRepository.compositeRunHasActiveRuns(rootRunUuid);
    }

    /**
     * The root is read with the repository's exclusive fetch, updated and saved. Only then is the
     * listener told of the new status, inside the same transaction.
     */
    @Override
    public void updateBpStatus(String rootRunUuid, BusinessProcessStatusEnum status) {
        Run run = runRepository.fetchByPropertyExclusive("uuid", rootRunUuid);
        run.setBusinessProcessStatus(status);
        runRepository.saveOrUpdate(run);
        bpStatusChangeListener.process(rootRunUuid, status);
    }

    /**
     * Empty varargs return an empty map without querying.
     */
    @Transactional(readOnly = true)
    @Override
    public Map<Long, Date> getExpirationDates(Long... runIds) {
        Map<Long, Date> result = new HashMap<>();
        if (runIds.length != 0) {
            result.putAll(runRepository.getExpirationDates(runIds));
        }
        return result;
    }

    /**
     * Looks up the root-to-final-step pairs, keeps the final steps that have snapshots, and maps
     * them back through the inverted BiMap. Example: {R1→F1, R2→F2}, with a snapshot only for F2,
     * gives {R2}.
     */
    @Transactional(readOnly = true)
    @Override
    public Set<String> rootRunsWithFinalSnapshot(final Set<String> rootRunUUIDs) {
        final BiMap<String, String> rootToFinalStepMap = getRootToFinalPairs(rootRunUUIDs);
        final Set<String> finalStepUuidsHavingSnapshot = getRunsWithSnapshots(
                new HashSet<>(rootToFinalStepMap.values()));
        final BiMap<String, String> finalStepToRootMap = rootToFinalStepMap.inverse();
        final Set<String> rootRunsWithFinalSnapshot = new HashSet<>();
        for (String finalStepUuid : finalStepUuidsHavingSnapshot) {
            rootRunsWithFinalSnapshot.add(finalStepToRootMap.get(finalStepUuid));
        }
        return rootRunsWithFinalSnapshot;
    }

    /**
     * Saves the run, then saveOrUpdates its campaign, so changes made to both are persisted in one
     * call.
     */
    @Override
    public Run saveWithCampaign(Run run) {
        save(run);
        campaignRepository.saveOrUpdate(run.getCampaign());
        return run;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRunWithExpiredRecords(final Long runId) {
        return runRepository.isRunWithExpiredRecords(runId);
    }

    /**
     * Copies the base statistics into the cost DTO and adds the three assignment counts, any of
     * which may be null.
     */
    private static RunCostStatisticsDTO createRunCostStatistic(RunStatisticDTO runStatisticDTO,
            Long totalAssignmentCount, Long acceptedAssignmentCount, Long answeredAssignmentCount) {
        RunCostStatisticsDTO costStatistics = new RunCostStatisticsDTO(runStatisticDTO);
        costStatistics.setTotalNumberOfAssignments(totalAssignmentCount);
        costStatistics.setAcceptedTotal(acceptedAssignmentCount);
        costStatistics.setAnsweredTotal(answeredAssignmentCount);
        return costStatistics;
    }

    /**
     * Starts from machine runs in READY_TO_PROCESS and adds the runs that have not-submitted hits.
     * For an id present in both, the value from the second query wins.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> findMachineRunsWithNotSubmittedHitOrReadyStatus() {
        Map<Long, String> readyRuns = runRepository
                .findMachineRunsByStatuses(new RunStatusEnum[] {RunStatusEnum.READY_TO_PROCESS});
        Map<Long, String> notSubmittedRunIndex = taskRepository.findRunIdsWithNotSubmittedHit();
        readyRuns.putAll(notSubmittedRunIndex);
        return readyRuns;
    }

}
