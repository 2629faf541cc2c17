/*
 * Bulk-deletes endpoint task assignments whose expiration date has passed, using one HQL delete.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IEndpointTaskAssignmentRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.EndpointTaskAssignment;
import java.util.Date;
import org.springframework.stereotype.Repository;

@Repository
public class EndpointTaskAssignmentRepository extends GenericRepository<EndpointTaskAssignment, Long> implements IEndpointTaskAssignmentRepository {

    @Override
    public int deleteExpiredAssignments() {
        // The cutoff is the current server time, and because the comparison is strict an
        // assignment expiring at exactly that instant stays. The delete runs in the database
        // without loading entities, so copies already in the session are not updated, and the
        // returned int is the number of rows deleted.
        return getSession().createQuery("delete from EndpointTaskAssignment a where a.expirationDate < :now")
                .setParameter("now", new Date())
                .executeUpdate();
    }
}
