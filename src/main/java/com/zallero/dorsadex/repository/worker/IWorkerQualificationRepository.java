/*
 * Repository of WorkerQualification entities keyed by Long, extended with a count of qualified
 * workers per workforce, revision rows and score maps keyed by string.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CustomQualification;
import com.zallero.worker.model.WorkerQualification;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IWorkerQualificationRepository extends IGenericRepository<WorkerQualification, Long> {

    int getQualifiedWorkerCount(CustomQualification qualification, Workforce workforce, boolean sandbox);

    /**
     * Revisions come back as raw Object[] rows, so callers must know the column layout of each
     * row.
     */
    List<Object[]> getRevisions(Long id);

    Map<String, Integer> getWorkerQualificationScores(Long workerId, boolean sandbox, String licenseUUID);

    Map<String, Integer> getWorkerScores(Set<String> nativeWorkerIds, Set<String> licenseUUIDs, boolean sandbox, Long qualificationId);
}
