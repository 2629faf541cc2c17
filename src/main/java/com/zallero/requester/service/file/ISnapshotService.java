/*
 * Adds two run-scoped queries to generic Snapshot persistence keyed by Long: all snapshots of a
 * run, and a form taking an int limit.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.Snapshot;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface ISnapshotService extends IBaseService<Snapshot, Long> {
    List<Snapshot> getSnapshots(Long runId);

    List<Snapshot> getLastSnapshots(Long runId, int limit);
}
