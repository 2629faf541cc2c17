package com.zallero.requester.service.worker;

import com.zallero.account.model.License;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.service.IBaseService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.dorsadex.model.mes.Workforce;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IWorkerQualificationService extends IBaseService<WorkerQualification, Long> {
    /**
     * Stars is the score given. Sandbox and live qualifications are kept apart.
     */
    WorkerQualification create(Integer stars, Worker worker, CustomQualification customQualification,
            License user, boolean isSandbox);

    /**
     * Changes the stars of an existing qualification on behalf of the given user.
     */
    WorkerQualification update(WorkerQualification m, Integer stars, License user);

    /**
     * Get all qualifications by list of worker public IDs and qualification custom
     * type ID
     */
    List<WorkerQualification> getByQualificationTypeIdAndWorkers(String qualificationId,
            Set<String> nativeWorkerIds, String... defaultQualificationIds);

    /**
     * Each array is a revision history row for the worker qualification.
     */
    List<Object[]> getRevisions(Long workerQualId);

    /**
     * Return list of WorkerQualification by worker and current qualification type.
     * If environment is sandbox - it filters by sandbox hits.
     */
    List<WorkerQualification> getByWorkerIdForEnv(Long workerId, boolean isSandbox, String qualId);

    /**
     * Get worker scores for a given set of qualifications.
     *
     * @param nativeWorkerIds native worker ids.
     * @param qualificationTypeIdWithInformation qualification type ids
     * @param sandbox flag for sandbox restriction.
     * @param excludeHitId task id, that needs to be excluded.
     *
     * @return map, containing score for each qualification type.
     */
    Map<String, Integer> getWorkerScores(Set<String> nativeWorkerIds,
            Set<String> qualificationTypeIdWithInformation, boolean sandbox, Long excludeHitId);

    /**
     * Returns maximum number of workers for qualifications sheet
     */
    int getQualifiedWorkerCount(CustomQualification qualification, Workforce workforce, boolean sandbox);

    /**
     * Returns list of worker qualification assigned to default worker qualification
     * type
     */
    Map<String, Integer> getWorkerQualificationScores(Long workerQualificationId, boolean sandbox, String environment);
}
