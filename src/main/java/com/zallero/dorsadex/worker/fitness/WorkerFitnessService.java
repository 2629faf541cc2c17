/*
 * Sends HIT assignment data to an external worker-fitness HTTP service and records its verdicts.
 * getWorkerFitnessData builds a TaskData request from the HIT's assignments, their to-check
 * answers and the matching worker activity log records, then posts it to the configured endpoint.
 * It then enriches the returned WorkerFitnessInfo with the target AQL, the production flag and
 * answer values, and persists one WorkerFitnessHistory iteration. updateStatistics later stamps
 * the extend-or-complete decision onto the HIT's history records that still lack one. The
 * RestTemplate is created in init only when an endpoint URL is configured, and a null client
 * disables the whole lookup.
 */
package com.zallero.dorsadex.worker.fitness;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.objective.model.worker.fitness.AssignmentResult;
import com.zallero.objective.model.worker.fitness.FieldAnswerResult;
import com.zallero.objective.model.worker.fitness.WorkerFitnessInfo;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistory;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistoryAnswer;
import com.zallero.requester.model.worker.fitness.WorkerFitnessHistoryAssignment;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.dorsadex.repository.worker.IWorkerActivityLogRepository;
import com.zallero.dorsadex.repository.worker.IWorkerFitnessRepository;
import com.zallero.dorsadex.worker.fitness.request.Assignment;
import com.zallero.dorsadex.worker.fitness.request.FieldAnswer;
import com.zallero.dorsadex.worker.fitness.request.TaskData;
import com.dorsadex.service.properties.ServiceProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class WorkerFitnessService implements IWorkerFitnessService {

    private static final Logger logger = LoggerFactory.getLogger(WorkerFitnessService.class);

    @Autowired
    private IWorkerActivityLogRepository walRepository;
    @Autowired
    private IWorkerFitnessRepository workerFitnessRepository;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    private ServiceProperties serviceProperties;

    /**
     * Stays null when no endpoint URL is configured; getWorkerFitnessData treats null as the off
     * switch.
     */
    private RestTemplate restTemplate = null;

    @PostConstruct
    public void init() {
        // Runs once after injection; a null or blank URL leaves the client unset, so every later
        // call returns null without any request.
        if (!StringUtils.isBlank(serviceProperties.getWorkerFitnessEndpointUrl())) {
            restTemplate = new RestTemplate();
        }
    }

    /**
     * Ask worker-fitness app gives answer - should we requested more assignments for this HIT
     * or approve all assignments.
     * Save received data to db for internal use
     * @param hit should be filled by Answers
     * @param aql target AQL
     * @return result of worker-fitness app, or null if the service is disabled or the request fails
     */
    @Override
    public WorkerFitnessInfo getWorkerFitnessData(@NotNull AwsHit hit, double aql) {
        if (restTemplate == null) {
            return null; // Worker fitness service is disabled. AQL checking should go second way
        }
        // Any Exception from building the request, the HTTP call, enrichment or persistence ends
        // in a logged null instead of propagating.
        try {
            TaskData taskData = createRequestTaskData(hit, aql);
            // The operation name is appended directly to the configured URL, so that value needs
            // its own trailing slash to form a valid path.
            ResponseEntity<OperationResult> response = restTemplate.postForEntity(
                    serviceProperties.getWorkerFitnessEndpointUrl() + "getWorkerFitnessResult",
                    taskData, OperationResult.class);
            // This branch sees non-200 success codes such as 201; with RestTemplate's default
            // error handler, 4xx and 5xx responses throw and reach the catch block instead.
            if (response.getStatusCode() != HttpStatus.OK) { // TODO: analyze error code from OpeartionResult
                logger.error("Response worker-fitness app: {}", response.toString());
                return null;
            }
            // A response with no body throws here and also ends in the catch block's null.
            WorkerFitnessInfo wfi = response.getBody().getResult();
            if (wfi != null) {
                // These fields are set before calcualteAqlData and saveStatisticsToDb run, and
                // saveStatisticsToDb reads the target AQL and the AQL-reached flag from this
                // object.
                wfi.setProductionMode(isProductionMode());
                wfi.setTargetAql(aql);
                wfi.calcualteAqlData();
                fillAnswerValues(wfi, hit);
                saveStatisticsToDb(wfi, hit);
            } else {
                logger.warn("Empty result in response body: " + response.getBody());
            }
            return wfi;
        } catch (Exception e) {
            logger.error("Error during getWorkerFitnessData for HIT: " + hit.getId(), e);
            return null; // returned null - AQL-checking module should work
        }
    }

    @Override
    public void updateStatistics(AwsHit hit, boolean isExtendHit) {
        // Every history iteration of the HIT is loaded, but only rows without a decision are
        // stamped, so a written decision is never overwritten and repeat calls leave decided rows
        // alone.
        List<WorkerFitnessHistory> history = workerFitnessRepository.findByProperty("hit", hit);
        String ruleDecision = isExtendHit ? "EXTEND" : "COMPLETE";
        for (WorkerFitnessHistory record : history) {
            if (record.getRuleDecision() == null) {
                record.setRuleDecision(ruleDecision);
                workerFitnessRepository.saveOrUpdate(record);
            }
        }
    }

    // Returns true if WORKER_FITNESS_APPLY_TO_RULE_DECISION preference is turned on.
    // False value means that decisions of worker-fitness app shouldn't be applied
    @Override
    public boolean isProductionMode() {
        Preference pref = preferenceService.getGlobalPreference(PreferenceKeys.WORKER_FITNESS_APPLY_TO_RULE_DECISION.name());
        // A missing global preference counts as off.
        return pref != null && pref.getBooleanValue();
    }

    private TaskData createRequestTaskData(AwsHit hit, double aql) {
        TaskData taskData = new TaskData();
        taskData.setAql(aql);
        // Both the HIT and its run's question are identified by UUID, and activity log records are
        // fetched once for the whole HIT by that UUID and matched to assignments later.
        taskData.setHitId(hit.getUuid());
        taskData.setQuestionId(hit.getRun().getQuestion().getUuid());
        List<WorkerActivityLog> walRecords = walRepository.findByProperty("hitId", hit.getUuid());
        taskData.setAssignments(getAssignments(hit, walRecords));
        return taskData;
    }

    private List<Assignment> getAssignments(AwsHit hit, List<WorkerActivityLog> walRecords) {
        // Produces one request Assignment per HIT assignment; if any assignment has no activity
        // log record, getRecordForAssignment throws and the whole request is abandoned through the
        // caller's catch block.
        return hit.getAwsHitAssignments().stream().map(aha -> {
            WorkerActivityLog wal = getRecordForAssignment(aha, walRecords);
            Assignment assignment = new Assignment();
            assignment.setAssignmentId(aha.getAssignmentId());
            assignment.setWorkerId(aha.getWorkerNativeId());
            // The cast fits the activity log's spend time into the request's int field.
            assignment.setSpendTime((int) wal.getSpendTime());
            assignment.setSubmitTime(wal.getSubmitTime());
            assignment.setFieldAnswers(getFieldAnswers(aha));
            return assignment;
        }).collect(Collectors.toList());
    }

    private List<FieldAnswer> getFieldAnswers(AwsHitAssignment aha) {
        // Only answers from getAnswersToCheck that have a non-null, non-empty form value are sent;
        // blank ones are dropped before the request.
        return aha.getAnswersToCheck().stream().filter(answer -> StringUtils.isNotEmpty(answer.getFormInputValue()))
                .map(answer -> {
                    FieldAnswer fa = new FieldAnswer();
                    fa.setCode(AnswerUtils.extractAnswerCode(answer.getFormInputName()));
                    fa.setDataItemId(answer.getDataItemId());
                    fa.setWorkerAnswer(answer.getFormInputValue());
                    return fa;
                }).collect(Collectors.toList());
    }

    /**
     * Linear scan that returns the first record whose assignment id matches, so the cost is
     * assignments times log records for each HIT.
     */
    private WorkerActivityLog getRecordForAssignment(AwsHitAssignment aha, List<WorkerActivityLog> walRecords) {
        for (WorkerActivityLog wal : walRecords) {
            if (wal.getAssignmentId().equals(aha.getAssignmentId())) {
                return wal;
            }
        }
        throw new RuntimeException("WorkerActivityLog was not found for assignment " + aha.getAssignmentId());
    }

    private void fillAnswerValues(WorkerFitnessInfo wfi, AwsHit hit) {
        // Runs for each assignment in the service's result; an id that the HIT does not contain is
        // skipped without filling any answer values.
        for (AssignmentResult ar : wfi.getAssignments()) {
            AwsHitAssignment aha = null;
            for (AwsHitAssignment a : hit.getAwsHitAssignments()) {
                if (ar.getAssignmentId().equals(a.getAssignmentId())) {
                    aha = a;
                    break;
                }
            }
            if (aha != null) { // should always be so
                // collect answers for this assignment by full answer code
                Map<String, String> answers = new HashMap<>();
                for (AwsHitAssignmentAnswer answer : aha.getAwsHitAssignmentAnswers()) {
                    // All stored answers are indexed here, not only to-check ones, under
                    // dataItemId:code, e.g. item 42 with code q1 gives key 42:q1; a later answer
                    // with the same key replaces an earlier one.
                    answers.put(answer.getDataItemId() + ":" + AnswerUtils.extractAnswerCode(answer.getFormInputName()), answer.getFormInputValue());
                }
                // and now fill all FieldAnswerResult objects with correct answer values
                for (FieldAnswerResult fa : ar.getFieldAnswers()) {
                    // A value is found only when getFullAnswerCode uses that same key format;
                    // otherwise the answer value is set to null.
                    fa.setAnswerValue(answers.get(fa.getFullAnswerCode()));
                }
            }
        }
    }

    private void saveStatisticsToDb(WorkerFitnessInfo wfr, AwsHit hit) {
        WorkerFitnessHistory wfh = new WorkerFitnessHistory();
        wfh.setHit(hit);
        wfh.setAqlReached(wfr.isAqlReached());
        wfh.setTargetAql(wfr.getTargetAql());
        // Each call builds a fresh history object tagged with the iteration number the repository
        // gives for this HIT.
        wfh.setIteration(workerFitnessRepository.getIterationNumForHit(hit));
        for (AssignmentResult assignmentRes : wfr.getAssignments()) {
            WorkerFitnessHistoryAssignment assignment = new WorkerFitnessHistoryAssignment();
            assignment.setWorkerFitnessHistory(wfh);
            // An assignment id from the service that the HIT lacks throws here, before
            // saveOrUpdate, so nothing from this response is persisted.
            AwsHitAssignment aha = getAssignment(hit, assignmentRes.getAssignmentId());
            assignment.setAssignment(aha);
            for (FieldAnswerResult answerRes : assignmentRes.getFieldAnswers()) {
                WorkerFitnessHistoryAnswer answer = buildAnswerResult(answerRes, aha);
                assignment.getAnswers().add(answer);
                // Both directions of the link are set in memory before the single saveOrUpdate of
                // the root history object.
                answer.setAssignment(assignment);
            }
            wfh.getAssignments().add(assignment);
        }
        workerFitnessRepository.saveOrUpdate(wfh);
    }

    private WorkerFitnessHistoryAnswer buildAnswerResult(FieldAnswerResult answerRes, AwsHitAssignment aha) {
        WorkerFitnessHistoryAnswer answer = new WorkerFitnessHistoryAnswer();
        answer.setAnswerCode(answerRes.getCode());
        // Links the history entry to the stored to-check answer with the same code and data item
        // id; if none matches, the save is abandoned.
        answer.setAssignmentAnswer(getAnswersByCode(answerRes, aha));
        // The ACE result and the outlier detection result are read without null checks, so the
        // service must return both for every field answer, or the save fails into the caller's
        // catch block.
        answer.setAceAccuracy(answerRes.getAceResult().getPredictedAccuracy());
        answer.setAceAddAssignemnts(answerRes.getAceResult().getAdditionalAssignemnts());
        answer.setAceMessage(answerRes.getAceResult().getMessage());
        answer.setOutlierStatus(answerRes.getOutlierDetectionResult().getStatus().toString());
        answer.setOutlierMessage(answerRes.getOutlierDetectionResult().getMessage());
        return answer;
    }

    private AwsHitAssignmentAnswer getAnswersByCode(FieldAnswerResult answerRes, AwsHitAssignment aha) {
        for (AwsHitAssignmentAnswer answer : aha.getAwsHitAssignmentAnswers()) {
            // All three conditions must hold: the answer is a to-check answer, the extracted code
            // matches, and the data item ids are equal when compared as long values.
            if (answer.isToCheckAnswer()
                    && StringUtils.equals(answerRes.getCode(), AnswerUtils.extractAnswerCode(answer.getFormInputName()))
                    && answerRes.getDataItemId() == answer.getDataItemId().longValue()) {
                return answer;
            }
        }
        throw new IllegalArgumentException("Answer with code " + answerRes.getDataItemId() + ":" + answerRes
                + " was not found in assignment " + aha.getAssignmentId());
    }

    private AwsHitAssignment getAssignment(AwsHit hit, String assignmentId) {
        // Returns the first assignment whose id equals the one the service reported.
        for (AwsHitAssignment a : hit.getAwsHitAssignments()) {
            if (a.getAssignmentId().equals(assignmentId)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Assignemnt " + assignmentId + " was not found in HIT " + hit);
    }
}
