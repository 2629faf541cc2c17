/*
 * Declares three ways to build a Snapshot of a Run: by SnapshotType with a current-user flag and
 * comment, by username, or by username with a gold-run flag.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.enums.SnapshotType;

public interface ISnapshotBuilder {

    Snapshot generateSnapshot(Run run, SnapshotType type, boolean currentUser, String comment);

    Snapshot generateSnapshot(Run run, String username);

    Snapshot generateSnapshot(Run run, boolean isByGoldRun, String username);
}
