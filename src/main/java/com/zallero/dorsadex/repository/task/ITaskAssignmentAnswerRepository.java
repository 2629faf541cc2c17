/*
 * Declares statistics over assignment answers. One method lays out worker correctness for a use
 * case as a Guava Table indexed by two String keys. Another returns per-hit maps of values to
 * check with Integer counts. A third counts one worker's answers for an answer code, work setting
 * and processing date, with a flag to count only correct ones.
 */
package com.zallero.dorsadex.repository.task;

import com.google.common.collect.Table;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.worker.model.WorkerCorrectnessStatistics;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface ITaskAssignmentAnswerRepository extends IGenericRepository<AwsHitAssignmentAnswer, Long> {

    Table<String, String, WorkerCorrectnessStatistics> calculateWorkerAccuraciesByAnswerCodeAndUseCase(Long useCaseId, Set<String> workerNativeIds, Set<String> answerCodes);

    Map<String, Map<String, Integer>> findToCheckValuesByHitIds(Set<Long> hitIds);

    int getAnswersCountForWorker(String answerCode, String workerNativeId, Long workSettingId, Date processingDate, boolean correctOnly);
}
