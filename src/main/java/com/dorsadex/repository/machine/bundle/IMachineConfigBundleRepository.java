package com.dorsadex.repository.machine.bundle;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.machine.MachineConfigBundle;

/**
 * Persistence of machine config bundles, with lookup by artifact coordinates.
 */
public interface IMachineConfigBundleRepository extends IGenericRepository<MachineConfigBundle, Long> {

    /**
     * The bundle of the artifact coordinates, or null.
     */
    MachineConfigBundle getBundleByGav(String gav);
}
