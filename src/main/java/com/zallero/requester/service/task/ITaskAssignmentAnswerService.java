/*
 * Declares reads over AwsHitAssignmentAnswer records. They cover lookup by assignment id,
 * address-answer detection and building, per-worker accuracy and answer counts, and values to
 * check per hit.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.dto.preview.AnswerValueDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.worker.model.WorkerCorrectnessStatistics;
import com.google.common.collect.Table;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ITaskAssignmentAnswerService {
    List<AwsHitAssignmentAnswer> getByAssignmentId(String id);

    boolean isAddressAnswer(AwsHitAssignmentAnswer answer, AwsHit awsHit);

    AnswerValueDTO createAddressValueAnswer(String value, AwsHitAssignmentProcessingStatus status);

    /**
     * Returns a Guava Table with two String keys and WorkerCorrectnessStatistics cells, for one
     * use case and the given worker and answer code sets.
     */
    public Table<String, String, WorkerCorrectnessStatistics> calculateWorkerAccuracyByAnswerCodeAndUseCase(Long useCaseId, Set<String> workerCodes, Set<String> answerCodes);

    Map<String, Map<String, Integer>> findToCheckValuesByHitIds(Set<Long> hitIds);

    int getWorkersCorrectAnswers(String questionCode, String workerId, long runId, Date runStartDate);

    int getWorkersTotalAnswers(String questionCode, String workerId, long runId, Date runStartDate);
}
