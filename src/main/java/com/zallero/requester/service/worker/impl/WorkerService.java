/*
 * Manages worker records for the requester side and the statistics derived from worker activity.
 * It looks workers up by native id, creates human or machine workers the first time they are seen,
 * attaches per-license environment records, and forwards most statistics queries to the worker and
 * day-activity repositories. Human workers are created through createWorker: it builds the default
 * fields, links a license whose environment is chosen from that license's driver, and for licenses
 * reporting isVirtualizerDriver it fetches a profile from the endpoint client before saving. The
 * statistics lookups build SimpleCriteriaBuilder filters from whichever arguments are non-null and
 * return only the first row, or null. Confidence tables combine correctness counts with the
 * estimator and fall back to a configured default when too few answers exist, while
 * updateWorkerProfiles and giveBonusToWorkerForRun call out to endpoint clients and award
 * services.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IDriver;
import com.zallero.objective.IHitApplicationService;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.model.workers.RelativeRankStatistics;
import com.zallero.requester.model.workers.WorkerResponseStatistics;
import com.zallero.requester.model.workers.WorkerStatisticsDTO;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.ITaskAssignmentAnswerService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.service.worker.IWorkerStatisticsService;
import com.zallero.stats.answer.WorkerConfidenceEstimator;
import com.zallero.utils.UUIDUtils;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerCorrectnessStatistics;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerDayActivity;
import com.zallero.worker.model.WorkerGoldPerfomanceDTO;
import com.zallero.worker.model.WorkerHitsDto;
import com.zallero.worker.model.WorkerLicense;
import com.zallero.worker.model.enums.WorkerEnvironmentEnum;
import com.zallero.worker.model.enums.WorkerStatusEnum;
import com.zallero.worker.model.enums.WorkerType;
import com.zallero.worker.model.profile.WorkerProfile;
import com.zallero.dorsadex.repository.worker.IWorkerDayActivityRepository;
import com.zallero.dorsadex.repository.worker.IWorkerRepository;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.dorsadex.service.properties.StatProperties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WorkerService extends BaseService<Worker, Long> implements IWorkerService {
    private static final Logger logger = LoggerFactory.getLogger(WorkerService.class);

    /**
     * Hour window passed to runService.findNotEndedRunsForPeriod in updateWorkerProfiles. Runs
     * outside this window add no workers to the profile sync.
     */
    private static final int RELEVANT_WORKER_PROFILES_SYNC_PERIOD_HOUR = 12;

    /**
     * Holds Worker entities and worker-level aggregate queries, and is also the repository handed
     * to the superclass through getRepository.
     */
    @Autowired
    private IWorkerRepository workerRepository;
    /**
     * Per-day activity rows, used here for run, campaign and work-setting statistics and to find
     * which workers took part in which runs.
     */
    @Autowired
    private IWorkerDayActivityRepository workerDayActivityRepository;
    @Autowired
    private IWorkerStatisticsService workerStatisticsService;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private ILicenseService licenseService;
    @Autowired
    private IRunService runService;
    @Autowired
    private WorkerConfidenceEstimator workerConfidenceEstimator;
    @Autowired
    private ITaskAssignmentAnswerService assignmentAnswerService;
    /**
     * Supplies both the driver, which decides a license's environment, and the endpoint clients
     * used to fetch worker profiles.
     */
    @Autowired
    private IClientFactory clientFactory;
    @Autowired
    private IHitApplicationService hitApplicationService;
    @Autowired
    private IWorkerActivityLogService workerActivityLogService;
    @Autowired
    private IMultipleEndpointStreamingService multipleEndpointStreamingService;
    /**
     * Supplies the default worker confidence and the minimum answer count that
     * getWorkerConfidences uses.
     */
    @Autowired
    private StatProperties statProperties;

    @Override
    @Transactional(readOnly = true)
    public Worker getByNativeId(String nativeWorkerId) {
        return workerRepository.getByNativeId(nativeWorkerId);
    }

    @Override
    @Transactional(readOnly = true)
    public Worker getByNativeIdWithDependencies(String nativeWorkerId) {
        Worker worker = workerRepository.getByNativeId(nativeWorkerId);

        if (worker != null) {
            // Loads the lazy qualification collection while the read-only transaction's session is
            // still open, so callers can read it after return. A null worker is passed back as is.
            Hibernate.initialize(worker.getWorkerQualifications());
        }

        return worker;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Worker> findByNativeIdsWithQualifications(Set<String> nativeWorkerIds) {
        List<Worker> workers = workerRepository.findByNativeIds(nativeWorkerIds);

        for (Worker worker : workers) {
            // Each worker's qualifications are initialized inside the transaction, which costs one
            // load per worker in the list.
            Hibernate.initialize(worker.getWorkerQualifications());
        }

        return workers;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Worker> getByNativeIds(List<String> nativeIds) {
        SimpleCriteriaBuilder criteriaBuilder = SimpleCriteriaBuilder.getInstance();

        // Builds an IN filter on nativeWorkerId. getWorkersForRuns calls this only with a
        // non-empty list.
        criteriaBuilder.add(SimpleCriteriaBuilder.Expression.forName("nativeWorkerId").in(nativeIds.toArray()));

        return workerRepository.findAll(criteriaBuilder);
    }

    @Override
    public Worker createOrReturnWorker(String nativeWorkerId, License license, boolean isSandbox) {
        Worker worker = getByNativeId(nativeWorkerId);

        // An existing worker is never re-created; the given license is reconciled instead, and
        // updateWorkerLicense may refuse it and return the worker unchanged.
        if (worker != null) {
            worker = updateWorkerLicense(worker, license, isSandbox);
        } else {
            worker = createWorker(nativeWorkerId, license, isSandbox);
        }

        return worker;
    }

    @Override
    public Worker createOrReturnBotWorker(String nativeWorkerId) {
        // Any existing worker with this id is returned as is, whatever its type. Only a new one
        // becomes a MACHINE worker.
        Worker worker = getByNativeId(nativeWorkerId);

        if (worker == null) {
            // Unlike createDefaultWorker, a bot gets no license, no outlier flag and no
            // justCreated mark, and it is saved at once.
            worker = new Worker();

            worker.setCreationDate(new Date());
            worker.setNativeWorkerId(nativeWorkerId);
            worker.setUuid(UUIDUtils.generateUUID());
            worker.setWorkerType(WorkerType.MACHINE);
            worker.setWorkerStatus(WorkerStatusEnum.ACTIVE);
            worker = save(worker);
        }

        return worker;
    }

    @Override
    public Worker createOrReturnWorkerWithQualifications(String nativeWorkerId, License license, boolean isSandbox) {
        // Delegates directly to createOrReturnWorker, so qualifications are not initialized here.
        return createOrReturnWorker(nativeWorkerId, license, isSandbox);
    }

    @Override
    public WorkerDTO createOrReturnWorkerDTO(String nativeWorkerId, String taskNativeId, boolean isSandbox) {
        // The lookup reads a DTO projection; the full entity is built only when no worker exists
        // yet.
        WorkerDTO result = workerRepository.getWorkerDTOByNativeId(nativeWorkerId);

        if (result == null) {
            // A new worker takes its license from the crowd of the task. Without a task id there
            // is no license to attach, so nothing is created and null is returned with a warning.
            if (taskNativeId != null) {
                EndpointTask endpointTask = endpointTaskService.getByNativeId(taskNativeId);
                Worker worker = createWorker(nativeWorkerId, endpointTask.getCrowd().getLicense(), isSandbox);
                result = new WorkerDTO(worker.getId(), worker.getNativeWorkerId());
            } else {
                logger.warn("Failed to create new worker {} without assignment.", nativeWorkerId);
            }

        }
        return result;
    }

    /**
     * Reconciles a license against an existing worker. If the license is already linked, only a
     * missing environment is filled, and the worker is saved only when it changed. If it is not
     * linked, it is accepted only when the worker has no licenses yet or the worker's endpoint
     * driver id equals the license's driver id. For example, a worker tied to driver A that is
     * offered a driver-B license is logged as an error and returned unsaved.
     */
    private Worker updateWorkerLicense(Worker worker, License license, boolean isSandbox) {
        WorkerLicense workerLicense = worker.findWorkerLicense(license);

        if (workerLicense == null) {
            if (worker.getLicenses().isEmpty() || (worker.getEndpointDriverId().equals(license.getEndpointConfig().getDriverId()))) {
                workerLicense = createWorkerLicense(license, isSandbox);
                worker.addWorkerLicenseAndLink(workerLicense);
                logger.info("License {} was added for worker {}", license.getUuid(), worker.getNativeWorkerId());
                return save(worker);
            } else {
                logger.error("Invalid provided license {} for worker {}", license.getUuid(), worker.getNativeWorkerId());
                return worker;
            }
        } else {
            // The null check comes first, so fillWorkerLicenseEnvironment runs only when the
            // environment is missing. A save happens only when that call reports it filled the
            // value.
            if (workerLicense.getEnvironment() == null && fillWorkerLicenseEnvironment(isSandbox, workerLicense)) {
                return save(worker);
            }
        }
        return worker;
    }

    @Override
    @Transactional(readOnly = true)
    public Long countWorkerQualificationAnswersForCampaign(String nativeWorkerId, Long campaignId) {
        return workerRepository.countWorkerAnswersForCampaignQualification(nativeWorkerId, campaignId);
    }

    @Override
    @Transactional(readOnly = true)
    public Long countWorkerQualificationAnswersForWorkSetting(String nativeWorkerId, Long workSettingId) {
        return workerRepository.countWorkerAnswersForWorkSettingQualification(nativeWorkerId, workSettingId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BaseWorkerStatistics> getWorkerCampaignsAndRuns(String nativeWorkerId) {
        return workerDayActivityRepository.getWorkerCampaignsAndRuns(Collections.singletonList(nativeWorkerId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<BaseWorkerStatistics> getWorkSettingIdsByWorker(String nativeWorkerId) {
        return workerDayActivityRepository.getWorkerWorkSettingStatistic(nativeWorkerId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BaseWorkerStatistics> getCampaignIdsByWorker(String nativeWorkerId) {
        return workerDayActivityRepository.getWorkerCampaignStatistic(nativeWorkerId);
    }

    @Override
    @Transactional(readOnly = true)
    public Double getWorkerTotalBonus(String... runUUIDs) {
        // A null total, for example when no activity matches the runs, is returned as 0.0 instead
        // of null.
        Double bonus = workerDayActivityRepository.getTotalRunReward("bonus", runUUIDs);

        return bonus == null ? 0 : bonus;
    }

    @Override
    @Transactional(readOnly = true)
    public Double getAverageTimeForRuns(String... runUUIDs) {
        // As with the bonus total, no matching activity gives 0.0 instead of null.
        Double averageTime = workerDayActivityRepository.getAverageTimeForRuns(runUUIDs);
        return averageTime == null ? 0 : averageTime;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Double> getAverageTimeForEachRun(String... runUUIDs) {
        return workerDayActivityRepository.getAverageTimeForEachRun(runUUIDs);
    }

    @Override
    @Transactional(readOnly = true)
    public Double getAverageTimeForRuns(SimpleCriteriaBuilder criteria) {
        return workerDayActivityRepository.getAverageTimeForRuns(criteria);
    }

    @Override
    @Transactional
    public BaseWorkerStatistics getWorkerStatistics(Long campaignId, String runUUID, String nativeWorkerId, Integer lastDays, boolean loadQualifications) {
        // Each non-null argument adds one equality filter on the activity alias "l". A null
        // argument leaves that dimension unfiltered, so passing all nulls aggregates over every
        // row.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();

        if (nativeWorkerId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.nativeWorkerId").eq(nativeWorkerId));
        }

        if (runUUID != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.runUUID").eq(runUUID));
        }

        if (campaignId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.campaignId").eq(campaignId));
        }

        // A lastDays of null or 0 adds no date filter. Otherwise only rows strictly after the
        // cutoff count.
        Date startDate = getStartDate(lastDays);
        if (startDate != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.creationDate").gt(startDate));
        }

        // Only the first statistics row is returned, or null if the query matched nothing. Unlike
        // its sibling methods, this one runs read-write and forwards loadQualifications.
        List<BaseWorkerStatistics> statistics = workerStatisticsService.getWorkerStatistics(criteria, loadQualifications);
        return Iterables.getFirst(statistics, null);
    }

    @Override
    @Transactional(readOnly = true)
    public BaseWorkerStatistics getWorkerStatisticsByWorkSetting(Long workSettingId, String nativeWorkerId, Integer lastDays) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();

        if (nativeWorkerId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.nativeWorkerId").eq(nativeWorkerId));
        }

        if (workSettingId != null) {
            // The work setting id is matched against the column l.question_type.
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.question_type").eq(workSettingId));
        }

        Date startDate = getStartDate(lastDays);
        if (startDate != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.creationDate").gt(startDate));
        }

        List<BaseWorkerStatistics> statistics = workerStatisticsService.getWorkerStatistics(criteria);
        return Iterables.getFirst(statistics, null);
    }

    @Override
    @Transactional(readOnly = true)
    public BaseWorkerStatistics getSimpleWorkerStatistics(Long campaignId, String runUUID, String nativeWorkerId) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();

        if (nativeWorkerId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.nativeWorkerId").eq(nativeWorkerId));
        }

        if (runUUID != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.runUUID").eq(runUUID));
        }

        if (campaignId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.campaignId").eq(campaignId));
        }

        List<BaseWorkerStatistics> statistics = workerDayActivityRepository.getSimpleWorkerStatistics(criteria);

        return Iterables.getFirst(statistics, null);
    }

    @Override
    @Transactional(readOnly = true)
    public BaseWorkerStatistics getSimpleWorkerStatisticsByWorkSetting(Long workSettingId, String nativeWorkerId) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();

        if (nativeWorkerId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.nativeWorkerId").eq(nativeWorkerId));
        }

        // Unlike getWorkerStatisticsByWorkSetting, a null workSettingId does not drop the filter.
        // It restricts the result to rows whose question_type is null.
        if (workSettingId != null) {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.question_type").eq(workSettingId));
        } else {
            criteria.add(SimpleCriteriaBuilder.Expression.forName("l.question_type").isNull());
        }

        List<BaseWorkerStatistics> statistics = workerDayActivityRepository.getSimpleWorkerStatistics(criteria);

        return Iterables.getFirst(statistics, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkerStatisticsDTO> getWorkerStatsByRunUUID(String runUUID) {
        return workerDayActivityRepository.getWorkerRunStatistic(runUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public WorkerResponseStatistics getWorkerCampaignResponseTimeStatistic(Long campaignId) {
        return workerDayActivityRepository.getWorkerCampaignResponseTimeStatistic(campaignId);
    }

    @Override
    @Transactional(readOnly = true)
    public WorkerResponseStatistics getWorkerRunResponseTimeStatistic(String runUUID) {
        return workerDayActivityRepository.getWorkerRunResponseTimeStatistic(runUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public RelativeRankStatistics getCampaignBaseRelativeRankStatistics(Long campaignId) {
        return workerDayActivityRepository.getCampaignBaseRelativeRankStatistics(campaignId);
    }

    @Override
    @Transactional(readOnly = true)
    public RelativeRankStatistics getRunBaseRelativeRankStatistics(String runUUID) {
        return workerDayActivityRepository.getRunBaseRelativeRankStatistics(runUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Integer> getAnswerDistributionStatistic(String workerNativeId, Long runId, Long campaignId, Boolean gold, int lastDays) {
        return workerRepository.getAnswerDistributionStatistic(workerNativeId, runId, campaignId, gold, lastDays);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Integer> getGoldAnswerDistributionStatistic(String workerNativeId, Long runId, Long campaignId, int lastDays,
                                                                   AwsHitAssignmentProcessingStatus status) {
        return workerRepository.getGoldAnswerDistributionStatistic(workerNativeId, runId, campaignId, lastDays, status);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Integer> getAnswerDistributionWorkSettingStatistic(String workerNativeId, Long workSettingId, Boolean gold, int lastDays) {
        return workerRepository.getAnswerDistributionWorkSettingStatistic(workerNativeId, workSettingId, gold, lastDays);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Integer> getGoldAnswerDistributionWorkSettingStatistic(String workerNativeId, Long workSettingId, int lastDays,
                                                                              AwsHitAssignmentProcessingStatus status) {
        return workerRepository.getGoldAnswerDistributionWorkSettingStatistic(workerNativeId, workSettingId, lastDays, status);
    }

    @Override
    @Transactional(readOnly = true)
    public Double calculateWorkerAccuracyForAssignment(String answerCode, String workerId, long workSettingId, Date processingDate) {
        // Correct and total counts come from two separate queries with the same filters and are
        // then passed to the estimator. For example, 8 correct out of 10 is passed as (8, 10).
        long correctAnswers = assignmentAnswerService.getWorkersCorrectAnswers(answerCode, workerId, workSettingId, processingDate);
        long totalAnswers = assignmentAnswerService.getWorkersTotalAnswers(answerCode, workerId, workSettingId, processingDate);

        return workerConfidenceEstimator.estimateWorkerConfidence(correctAnswers, totalAnswers);
    }

    @Override
    public void markWorkerInactive(Set<String> workerIds) {
        workerRepository.markWorkerInactive(workerIds);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkerGoldPerfomanceDTO> getWorkerGoldPerformanceDTOItems(SimpleCriteriaBuilder criteria) {
        return workerDayActivityRepository.getWorkerGoldPerformance(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public int getWorkerGoldPerformanceDTOCount(SimpleCriteriaBuilder criteria) {
        return workerDayActivityRepository.getWorkerGoldPerformanceCount(criteria);
    }

    @Override
    @Transactional
    public List<WorkerHitsDto> getWorkerTaskItems(SimpleCriteriaBuilder criteriaBuilder) {
        return workerRepository.getWorkerTaskByCriteria(criteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public int getWorkerTaskRowCount(SimpleCriteriaBuilder criteriaBuilder) {
        return workerRepository.getWorkerTaskCountByCriteria(criteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Worker> getAllQualifiedWorkersForNotification(
        Collection<QualificationRequirementDTO> requirements, String licenseUUID, boolean isSandbox) {
        // Null or empty requirements skip qualification matching and return all workers for the
        // license and environment. getCountAllQualifiedWorkers does not branch this way and passes
        // the requirements straight through.
        if (CollectionUtils.isNotEmpty(requirements)) {
            return workerRepository.getAllQualifiedWorkersForNotification(requirements, licenseUUID, isSandbox);
        }
        return workerRepository.getAllWorkersForNotification(licenseUUID, isSandbox);
    }

    @Override
    @Transactional(readOnly = true)
    public Long getCountAllQualifiedWorkers(Collection<QualificationRequirementDTO> requirements, String licenseUUID, boolean isSandbox) {
        return workerRepository.getCountAllQualifiedWorkers(requirements, licenseUUID, isSandbox);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Long> countWorkersForCompositeRuns(String... runUUIDs) {
        return workerDayActivityRepository.countWorkersForCompositeRuns(runUUIDs);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, Long> countWorkersByRunIds(List<Long> runIds) {
        return workerDayActivityRepository.countWorkersByRunIds(runIds);
    }

    @Override
    @Transactional(readOnly = true)
    public Long countWorkersForRuns(SimpleCriteriaBuilder criteria) {
        return workerDayActivityRepository.countWorkersForRuns(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public Worker getWorkerWithMostRecentActivity() {
        // Sorting creationDate in descending order with a limit of 1 yields the newest activity
        // row. Its native id is then resolved to a Worker, which is null if no worker row has that
        // id.
        SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
        cr.add(SimpleCriteriaBuilder.Expression.forName("creationDate").order(SimpleCriteriaBuilder.Order.DESCENDING));
        cr.setLimit(1);

        List<WorkerDayActivity> activities = workerDayActivityRepository.findAll(cr);

        if (!activities.isEmpty()) {
            return getByNativeId(activities.get(0).getNativeWorkerId());
        }

        // An empty activity table gives null.
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public Double getAverageGoldAccuracyForRuns(SimpleCriteriaBuilder criteria) {
        return workerDayActivityRepository.getAverageGoldAccuracyForRuns(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public long getSpentTimeForRuns(String... runUUIDs) {
        return workerDayActivityRepository.getTotalSpentTimeForRuns(runUUIDs);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Long> getSpentTimeForMultipleRuns(String... runUUIDs) {
        return workerDayActivityRepository.getTotalSpentTimeForMultipleRuns(runUUIDs);
    }

    @Override
    @Transactional(readOnly = true)
    public long getSpentTimeForRuns(SimpleCriteriaBuilder criteria) {
        return workerDayActivityRepository.getTotalSpentTimeForRuns(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Worker> getWorkersForRuns(List<String> runUUIDs) {
        // A null or empty id list returns an immutable empty list without running the IN query in
        // getByNativeIds.
        List<String> workerIds = workerDayActivityRepository.getWorkerNativeIdsForRuns(runUUIDs);

        if (workerIds != null && !workerIds.isEmpty()) {
            return getByNativeIds(new ArrayList<>(workerIds));
        }

        return Collections.emptyList();
    }

    @Override
    protected IGenericRepository<Worker, Long> getRepository() {
        return workerRepository;
    }

    /**
     * Converts a "last N days" window into a cutoff date, or null when lastDays is null or 0, which
     * means no date filter at all. The hour and minute are reset to zero, so the cutoff falls near the
     * start of that day; seconds and milliseconds are left as they are. For example, with lastDays
     * = 7 and a current time of Wednesday 15:42:10, the cutoff is the previous Wednesday 00:00:10.
     */
    private Date getStartDate(Integer lastDays) {
        Date startDate = null;

        if (lastDays != null && lastDays != 0) {
            Calendar cal = Calendar.getInstance();

            cal.add(Calendar.DAY_OF_YEAR, -lastDays);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);

            startDate = cal.getTime();
        }
        return startDate;
    }

    /**
     * Builds the default human worker and links a new license record before saving. The license is
     * linked before the profile lookup, and getWorkerProfile chooses production and/or sandbox
     * clients from the worker's own flags.
     */
    private Worker createWorker(String nativeWorkerId, License license, boolean sandboxInd) {
        Worker worker = createDefaultWorker(nativeWorkerId);
        WorkerLicense workerLicense = createWorkerLicense(license, sandboxInd);

        worker.addWorkerLicenseAndLink(workerLicense);

        // Only licenses reporting isVirtualizerDriver trigger a profile fetch. Fetch errors are
        // caught inside getWorkerProfile, so an endpoint failure does not stop the worker from
        // being created.
        if (license.isVirtualizerDriver()) {
            WorkerProfile fetchedProfile = getWorkerProfile(license, worker);

            // When a profile is found, fillWorkerProfileData copies the names and performs the
            // save; otherwise the plain save below runs. Either way the worker is saved once.
            if (fetchedProfile != null) {
                worker.setProfile(fetchedProfile);
                return fillWorkerProfileData(worker, fetchedProfile);
            }
        }

        return save(worker);
    }

    private WorkerLicense createWorkerLicense(License license, boolean sandboxInd) {
        WorkerLicense workerLicense = new WorkerLicense();
        workerLicense.setLicense(license);
        fillWorkerLicenseEnvironment(sandboxInd, workerLicense);
        return workerLicense;
    }

    /**
     * Fills the environment only when it is null and reports whether it did, so an existing value
     * is never overwritten. Drivers whose sandbox and production worker ids are equal get BOTH;
     * otherwise sandboxInd picks SANDBOX or PRODUCTION. A false result tells updateWorkerLicense
     * that nothing changed and no save is needed.
     */
    private boolean fillWorkerLicenseEnvironment(boolean sandboxInd, WorkerLicense workerLicense) {
        License license = workerLicense.getLicense();

        if (workerLicense.getEnvironment() == null) {
            final String driverId = license.getEndpointConfig().getDriverId();
            IDriver driver = clientFactory.getDriver(driverId);

            if (driver.hasEqualSandboxProductionWorker()) {
                workerLicense.setEnvironment(WorkerEnvironmentEnum.BOTH);
            } else {
                workerLicense.setEnvironment(sandboxInd ? WorkerEnvironmentEnum.SANDBOX : WorkerEnvironmentEnum.PRODUCTION);
            }
            return true;
        }
        return false;
    }

    /**
     * Defaults for a new human worker: a fresh UUID, outlier flag true, justCreated true and
     * ACTIVE status. Nothing is saved here; createWorker saves after linking the license.
     */
    private Worker createDefaultWorker(String nativeWorkerId) {
        Worker result = new Worker();
        result.setUuid(UUIDUtils.generateUUID());
        result.setNativeWorkerId(nativeWorkerId);
        result.setOutlierInd(Boolean.TRUE);
        result.setCreationDate(new Date());
        result.setJustCreated(true);
        result.setWorkerStatus(WorkerStatusEnum.ACTIVE);
        result.setWorkerType(WorkerType.HUMAN);

        return result;
    }

    @Override
    public int markActivitiesIgnoredByAvailabilityCheck(String campaignUuid, Set<String> nativeWorkerIds) {
        return workerRepository.markActivitiesIgnoredByAvailabilityCheck(campaignUuid, nativeWorkerIds);
    }

    @Override
    @Transactional(readOnly = true)
    public Table<String, String, WorkerCorrectnessStatistics> getWorkerCorrectnessStatsForWorkSetting(
            Long workSettingId, Set<String> workerNativeIds, Set<String> answerCodes) {
        // If either set is empty, the result is an empty mutable table and no query runs.
        if (workerNativeIds.isEmpty() || answerCodes.isEmpty()) {
            return HashBasedTable.create();
        }

        return assignmentAnswerService.calculateWorkerAccuracyByAnswerCodeAndUseCase(workSettingId, workerNativeIds, answerCodes);
    }

    @Override
    @Transactional(readOnly = true)
    public Table<String, String, Double> getWorkerConfidences(Long workSettingId, Set<String> workerNativeIds, Set<String> answerCodes) {
        logger.debug("Worker confidence calculcation for workers {}, answer codes {} inside work setting {}", workerNativeIds, answerCodes, workSettingId);
        Table<String, String, WorkerCorrectnessStatistics> correctnessStats = getWorkerCorrectnessStatsForWorkSetting(workSettingId, workerNativeIds, answerCodes);

        // The result covers the full worker-by-answer-code grid, so a pair gets an entry even when
        // the statistics table has none for it.
        Table<String, String, Double> workerAccuracies = HashBasedTable.create();

        for (String workerNativeId : workerNativeIds) {
            for (String answerCode : answerCodes) {
                WorkerCorrectnessStatistics stats = correctnessStats.get(workerNativeId, answerCode);

                double confidence = statProperties.getDefaultWorkerConfidence();

                // The estimator is used only when the total strictly exceeds the minimum. For
                // example, with a minimum of 5, 4 correct out of 6 is estimated as (4, 6), while 3
                // out of 5 keeps the default confidence.
                if (stats != null && stats.getTotalAnswers() > statProperties.getMinAnswersForEstimation()) {
                    confidence = workerConfidenceEstimator.estimateWorkerConfidence(stats.getCorrectAnswers(), stats.getTotalAnswers());
                }

                workerAccuracies.put(workerNativeId, answerCode, confidence);
            }
        }

        return workerAccuracies;
    }

    @Override
    public void updateWorkerNickname(String nativeWorkerId, String nickname, License taskLicense, boolean sandbox) {
        logger.debug("Updating worker {} nickname with {}", nativeWorkerId, nickname);
        // A blank nickname or worker id makes the call do nothing.
        if (StringUtils.isNotBlank(nickname) && StringUtils.isNotBlank(nativeWorkerId)) {
            // A missing worker can be created only when taskLicense is non-null. Otherwise the
            // worker is null and the nickname is dropped without an error.
            Worker worker = getOrCreateWorkerForLicense(nativeWorkerId, taskLicense, sandbox);

            if (worker != null) {
                worker.setNickname(nickname);
                save(worker);
                logger.info("Worker {} nickname was updated", nativeWorkerId);
            }
        }
    }

    @Override
    public Worker fillWorkerProfileData(Worker worker, WorkerProfile workerProfile) {
        // Copies the "FirstName" and "LastName" entries from the profile map. A missing key sets
        // that name to null and overwrites any previous value. The saved instance is returned.
        Map<String, String> profileMap = workerProfile.getMap();

        String firstName = profileMap.get("FirstName");
        worker.setFirstName(firstName);
        String lastName = profileMap.get("LastName");
        worker.setLastName(lastName);

        return save(worker);
    }

    @Override
    public void updateWorkerProfiles() {
        // Only active licenses reporting isVirtualizerDriver take part in the sync, which matches
        // the condition createWorker uses for fetching profiles.
        List<License> activeLicenses = licenseService.getActive();
        List<License> requiredLicenses = new ArrayList<>();
        for (License license : activeLicenses) {
            if (license.isVirtualizerDriver()) {
                requiredLicenses.add(license);
            }
        }

        // do not check workers for runs which were not updated in latest RELEVANT_WORKER_PROFILES_SYNC_PERIOD_HOUR
        List<Run> activeRuns = runService.findNotEndedRunsForPeriod(RELEVANT_WORKER_PROFILES_SYNC_PERIOD_HOUR, 10);
        // Returns before any endpoint calls when no run qualifies.
        if (activeRuns.isEmpty()) {
            logger.info("There are no active runs to update worker profiles.");
            return;
        }

        // The set merges workers found in several runs, relying on Worker's equality.
        // getWorkersForRuns runs one lookup per run.
        Set<Worker> workers = new HashSet<>();
        for (Run run : activeRuns) {
            List<Worker> runWorkers = getWorkersForRuns(Collections.singletonList(run.getUuid()));
            workers.addAll(runWorkers);
        }

        // get worker profiles from the endpoint
        // priority : production 
        Map<Long, WorkerProfile> workerProfileMap = new HashMap<>();
        // Each worker is queried once for every required license it holds. The map is keyed by
        // worker id, so a profile found through a later license replaces the earlier one, and the
        // order of the active licenses decides which one is kept.
        for (License requiredLicense : requiredLicenses) {
            for (Worker worker : workers) {
                if (worker.getLicenses().contains(requiredLicense)) {
                    WorkerProfile updatedWorkerProfile = getWorkerProfile(requiredLicense, worker);
                    if (updatedWorkerProfile != null) {
                        workerProfileMap.put(worker.getId(), updatedWorkerProfile);
                    }
                }
            }
        }

        for (Map.Entry<Long, WorkerProfile> workerProfileEntry : workerProfileMap.entrySet()) {
            // Each worker is reloaded by id before it is modified. A fetched profile is merged
            // into an existing one through fill, or attached if the worker had none.
            Worker worker = fetchByIdExclusive(workerProfileEntry.getKey());
            WorkerProfile fetchedProfile = workerProfileEntry.getValue();
            WorkerProfile existingProfile = worker.getProfile();
            if (existingProfile != null) {
                existingProfile.fill(fetchedProfile);
            } else {
                worker.setProfile(fetchedProfile);
            }
            // The names are copied from the newly fetched profile, not from the merged one, and
            // this call also saves the worker.
            fillWorkerProfileData(worker, fetchedProfile);
        }
    }

    /**
     * Tries the production client first and falls back to sandbox only when production returned
     * nothing and the worker is flagged as a sandbox worker. Both calls share one try block, so an
     * exception from production also skips the sandbox attempt. Any exception is logged and null
     * is returned, which callers treat the same as having no profile.
     */
    private WorkerProfile getWorkerProfile(License license, Worker worker) {
        WorkerProfile updatedWorkerProfile = null;
        String currentNativeWorkerId = worker.getNativeWorkerId();
        try {
            if (worker.isWorkerFromProduction()) {
                updatedWorkerProfile = clientFactory.getClient(license, false).getWorkerProfile(currentNativeWorkerId);
            }
            if (updatedWorkerProfile == null && worker.isWorkerFromSandbox()) {
                updatedWorkerProfile = clientFactory.getClient(license, true).getWorkerProfile(currentNativeWorkerId);
            }
        } catch (Exception e) {
            logger.error("Failed to update profile for worker " + currentNativeWorkerId, e);
        }
        return updatedWorkerProfile;
    }

    private Worker getOrCreateWorkerForLicense(String nativeWorkerId, License taskLicense, boolean sandbox) {
        // An existing worker is returned untouched. Unlike createOrReturnWorker, the task license
        // is not reconciled against it here.
        Worker worker = getByNativeId(nativeWorkerId);

        if (worker == null) {
            logger.debug("Worker with id {} is not found, new one will be created", nativeWorkerId);

            if (taskLicense != null) {
                worker = createWorker(nativeWorkerId, taskLicense, sandbox);
                logger.info("Created worker {} for endpoint license #{}", worker, taskLicense.getUuid());
            } else {
                logger.debug("Cannot create worker {} from null endpoint task", nativeWorkerId);
            }
        }

        return worker;
    }

    @Override
    public String giveBonusToWorkerForRun(Run run, Double bonus, Worker worker, String reason, boolean payAllAssignment) {
        // Currency comes from the run's question, and sandbox mode and campaign id come from the
        // run, so every bonus path pays in the run's own terms.
        String runUUID = run.getUuid();
        boolean sandbox = run.isSandboxInd();
        String currencyCode = run.getQuestion().getCurrency();
        Long runCampaignId = run.getCampaign().getId();
        String error;
        // When payAllAssignment is set, the whole run is awarded through hitApplicationService.
        // Otherwise the worker's latest assignment in the run is paid through
        // multipleEndpointStreamingService, and the run-level award is used when no assignment id
        // is found.
        if (payAllAssignment) {
            error = hitApplicationService.awardWorkerForRun(runUUID, worker, bonus, currencyCode, sandbox, reason, runCampaignId);
        } else {
            String assignmentId = workerActivityLogService.getLatestAssignmentId(run, worker.getNativeWorkerId());

            if (assignmentId != null) {
                error = multipleEndpointStreamingService.awardWorkerForAssignment(runUUID, worker, assignmentId, bonus, currencyCode, sandbox, reason, runCampaignId);
            } else {
                error = hitApplicationService.awardWorkerForRun(runUUID, worker, bonus, currencyCode, sandbox, reason, runCampaignId);
            }
        }

        // Returns whatever error string the chosen award service produced.
        return error;
    }
}
