package com.zallero.dorsadex.repository.file;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Snapshot;

import java.util.Set;

/**
 * Generic repository for Snapshot, plus a lookup by run uuid.
 */
public interface ISnapshotRepository extends IGenericRepository<Snapshot, Long> {

    /**
     * The uuids among the given run uuids whose runs have a snapshot.
     */
    Set<String> getRunsWithSnapshot(Set<String> runUuids);
}
