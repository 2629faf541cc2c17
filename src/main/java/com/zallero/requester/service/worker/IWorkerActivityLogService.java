/*
 * Declares the operations on worker activity logs beyond the generic base service. These cover
 * recording a worker's activity on a hit, question and assignment within a run, and updating
 * per-worker statistics, totals, bonuses and majority statistics. They also cover querying logs,
 * counts, dates and response times by run, worker or assignment. One save overload returns a
 * WorkerActivityContainerDTO, and the statistics, total and post-processing methods take one, so a
 * single container can be passed through those steps.
 */
package com.zallero.requester.service.worker;

import com.zallero.objective.model.IComparatorRegistry;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.IBaseService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityContainerDTO;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerBonusLog;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerDayActivity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * WorkerActivityLog service interface.
 *
 * @see IBaseService
 */
public interface IWorkerActivityLogService extends IBaseService<WorkerActivityLog, Long> {

    /**
     * All three identifiers are plain strings, unlike the overload below that takes model objects.
     */
    void save(String runUUID, String wasGoldQuestionId, String hitId);

    WorkerDayActivity getOrCreateWorkerDatyActivityWithSpentTime(WorkerActivityLog log);

    WorkerDayActivity getOrCreateWorkerDatyActivityForBot(WorkerActivityLog log);

    /**
     * Spent time is a double, and the returned container is the type the update methods accept.
     */
    WorkerActivityContainerDTO save(Run run, WorkerDTO worker, AwsHit hit, Question question,
            AwsHitAssignment assignment, boolean isGoldQuestion, double spentTime);

    /**
     * Takes both an internal worker id and a native worker id for the same worker.
     */
    WorkerActivityLog getOrCreateWorkerActivityLog(Run run, Long workerId, String nativeWorkerId, AwsHit hit,
            Question question, AwsHitAssignment assignment);

    /**
     * The int and double arguments carry current per-worker values; bonusPayment is a boxed
     * Double, unlike the other numbers.
     */
    void updateWorkerStats(Run run, WorkerDTO worker, AwsHit hit, Question hitQuestion, AwsHitAssignment assignment,
            int qualification, int correctQualifiedCount, int currentQualificationStatus, int currentCorrectness,
            double currentTaskTime, Double bonusPayment, WorkerActivityContainerDTO logContainer,
            boolean wasGoldQuestion);

    /**
     * The comparator registry is supplied by the caller rather than held by the service.
     */
    void updateMajorityStats(Run run, Worker worker, AwsHitAssignment assignment,
            Collection<AwsHitQuestion> assignmentQuestions, List<Answer> answers,
            IComparatorRegistry comparatorRegistry, WorkerActivityContainerDTO logContainer);

    /**
     * One container per string key in logs.
     */
    void fillMajorityStatsForHits(List<AwsHit> hits, Map<String, WorkerActivityContainerDTO> logs);

    List<WorkerActivityLog> getByRunUUID(String runUUID, String hitId);

    void updateBonus(WorkerBonusLog bonusLog);

    void recalculateWorkerDayActivities(final List<WorkerDayActivity> workerActivities);

    void saveList(final List<WorkerDayActivity> workerActivities);

    void updateTotal(String runUUID, String nativeWorkerId, String type, WorkerActivityContainerDTO logContainer);

    /**
     * Same as the four-argument updateTotal, with an explicit approved flag.
     */
    void updateTotal(String runUUID, String nativeWorkerId, String type, WorkerActivityContainerDTO logContainer,
            boolean approved);

    String getLatestAssignmentId(Run run, String workerId);

    /**
     * Counts across several work settings given as string ids.
     */
    Integer getSubmittedCount(String nativeWorkerId, List<String> workSettingIds);

    /**
     * Is called when a retracted assignment is approved after finishing the run.
     */
    void approveRetractedAssignmentInActivityLog(AwsHitAssignment wrongHitAssignment, Run run);

    Date getLatestActivityDateForRun(String uuid);

    /**
     * Same varargs parameter and map return type as getLatestActivityDateForRuns below.
     */
    Map<String, Date> getLatestActivityDatesForRuns(String... runUUIDs);

    Map<String, Date> getLatestActivityDateForRuns(String... runUUIDs);

    Long getNumberOfProcessedTasksForPeriod(String nativeWorkerId, Date afterDate);

    void updateWorkersMajorityStatistics(Run run, Worker worker, String hitId, double time);

    WorkerActivityLog getByAssignmentId(String assignmentId);

    /**
     * Calculates worker stats specific to a run for the given assignment using
     * the given post processor.
     */
    void postProcessWorkerStats(Run run, Worker worker, AwsHitAssignment assignment,
            IWorkerStatsPostProcessor postProcessor, WorkerActivityContainerDTO container);

    /**
     * Response times come back as integers for one run and division.
     */
    List<Integer> getTaskResponseTimes(String runUUID, String division);

    /**
     * Counts tasks of a run while leaving out one assignment.
     */
    Long getNumberOfTasksExcludingAssignment(String runUUID, String assignmentId, String publicWorkerId);

    void updateTotalCost(String runUUID);

    /**
     * Takes both the id and the name of the new campaign.
     */
    void switchRunCampaign(Long runId, Long newCampaignId, String newCampaignName);

    void deleteAssignmentLog(String assignId);
}
