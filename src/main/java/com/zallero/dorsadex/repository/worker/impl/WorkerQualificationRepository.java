/*
 * Reads worker qualification records. It counts the workers who hold a qualification under a
 * workforce's crowd licenses, returns a record's score and source fields, and maps qualification
 * scores per worker. Each query treats a null sandbox flag as false, so such records count as
 * non-sandbox. The two map-building methods read rows in ascending id order, and when keys repeat
 * the later row overwrites the earlier one.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.repository.worker.IWorkerQualificationRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CustomQualification;
import com.zallero.worker.model.WorkerQualification;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerQualificationRepository extends GenericRepository<WorkerQualification, Long> implements IWorkerQualificationRepository {

    /**
     * Workers of the workforce's crowds (by the crowds' licenses) holding the qualification in the
     * environment.
     */
    @Override
    public int getQualifiedWorkerCount(CustomQualification qualification, Workforce workforce, boolean sandbox) {
        // Crowds without a license, or whose license has no id yet, add nothing to the filter.
        List<Long> licenseIds = new ArrayList<>();
        for (Crowd crowd : workforce.getCrowds()) {
            if (crowd.getLicense() != null && crowd.getLicense().getId() != null) {
                licenseIds.add(crowd.getLicense().getId());
            }
        }
        // With no license ids, 0 is returned without querying, which also keeps an empty list out
        // of the in clause.
        if (licenseIds.isEmpty()) {
            return 0;
        }
        // The distinct count means a worker holding the qualification under two of the licenses is
        // counted once.
        Long count = getSession().createQuery("select count(distinct q.worker.id) from WorkerQualification q"
                + " where q.qualification.id = :qualificationId and coalesce(q.sandboxInd, false) = :sandbox"
                + " and q.license.id in (:licenseIds)", Long.class)
                .setParameter("qualificationId", qualification.getId())
                .setParameter("sandbox", sandbox)
                .setParameterList("licenseIds", licenseIds)
                .uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    /**
     * The recorded state of the worker qualification: modification time, score, source type and
     * source name.
     */
    @Override
    public List<Object[]> getRevisions(Long id) {
        // Filtering on the primary key gives at most one row. Its first column falls back to the
        // creation time when no modification time is set.
        return getSession().createQuery("select coalesce(q.modificationTime, q.creationTime), q.score, q.sourceType,"
                + " q.sourceName from WorkerQualification q where q.id = :id", Object[].class)
                .setParameter("id", id)
                .list();
    }

    @Override
    public Map<String, Integer> getWorkerQualificationScores(Long workerId, boolean sandbox, String licenseUUID) {
        // The left join keeps qualifications with no license. Those match whatever licenseUUID is
        // passed, alongside the ones whose license has that uuid.
        List<Object[]> rows = getSession().createQuery("select q.qualificationTypeId, q.score from WorkerQualification q"
                + " left join q.license l where q.worker.id = :workerId and coalesce(q.sandboxInd, false) = :sandbox"
                + " and (l is null or l.uuid = :licenseUUID) order by q.id", Object[].class)
                .setParameter("workerId", workerId)
                .setParameter("sandbox", sandbox)
                .setParameter("licenseUUID", licenseUUID)
                .list();
        Map<String, Integer> result = new HashMap<>();
        // Rows come in ascending q.id order, so the last row for a type id wins. Rows with ids 5
        // (score 10) and 9 (score 20) for the same type leave 20.
        for (Object[] row : rows) {
            result.put((String) row[0], (Integer) row[1]);
        }
        return result;
    }

    @Override
    public Map<String, Integer> getWorkerScores(Set<String> nativeWorkerIds, Set<String> licenseUUIDs, boolean sandbox,
            Long qualificationId) {
        Map<String, Integer> result = new HashMap<>();
        // An empty or null worker set returns an empty map before querying.
        if (nativeWorkerIds == null || nativeWorkerIds.isEmpty()) {
            return result;
        }
        // Without license uuids the license condition is left out, so records under any license,
        // or none, are included.
        boolean byLicense = licenseUUIDs != null && !licenseUUIDs.isEmpty();
        // The inner join on worker means a qualification without a worker cannot match.
        Query<Object[]> query = getSession().createQuery("select w.nativeWorkerId, q.score from WorkerQualification q"
                + " join q.worker w left join q.license l where w.nativeWorkerId in (:workerIds)"
                + " and q.qualification.id = :qualificationId and coalesce(q.sandboxInd, false) = :sandbox"
                + (byLicense ? " and l.uuid in (:licenses)" : "") + " order by q.id", Object[].class)
                .setParameterList("workerIds", nativeWorkerIds)
                .setParameter("qualificationId", qualificationId)
                .setParameter("sandbox", sandbox);
        if (byLicense) {
            query.setParameterList("licenses", licenseUUIDs);
        }
        for (Object[] row : query.list()) {
            // As in the per-worker map, a worker with several matching records keeps the score of
            // the row with the highest id.
            result.put((String) row[0], (Integer) row[1]);
        }
        return result;
    }
}
