/*
 * Contract for downloading a repository artifact and importing its configs, either into a new
 * bundle or into an existing bundle record.
 */
package com.dorsadex.service.machine.bundle;

import com.zallero.requester.model.machine.MachineConfigBundle;
import com.dorsadex.service.artifact.repo.ArtifactInfo;

public interface IMachineConfigBundleSyncService {

	void downloadAndImportConfigBundle(ArtifactInfo artifact);

	void downloadAndReImportConfigBundle(final MachineConfigBundle bundle, final ArtifactInfo artifact);

}
