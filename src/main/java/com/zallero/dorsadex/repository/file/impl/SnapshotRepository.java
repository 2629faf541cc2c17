/*
 * Snapshot repository that reports which of a set of run uuids belong to runs with at least one
 * snapshot.
 */
package com.zallero.dorsadex.repository.file.impl;

import com.zallero.dorsadex.repository.file.ISnapshotRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Snapshot;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class SnapshotRepository extends GenericRepository<Snapshot, Long> implements ISnapshotRepository {

    @Override
    public Set<String> getRunsWithSnapshot(Set<String> runUuids) {
        // Null or empty input returns a new empty set without querying, which keeps an empty IN
        // list out of the query.
        if (runUuids == null || runUuids.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(getSession().createQuery("select distinct s.run.uuid from Snapshot s where s.run.uuid in (:runUuids)", String.class)
                .setParameterList("runUuids", runUuids).list());
    }
}
