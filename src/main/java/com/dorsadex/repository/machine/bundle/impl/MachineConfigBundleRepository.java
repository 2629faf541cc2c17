/*
 * Adds to the generic MachineConfigBundle repository one lookup by artifact coordinates,
 * registered as a Spring repository bean.
 */
package com.dorsadex.repository.machine.bundle.impl;

import com.dorsadex.repository.machine.bundle.IMachineConfigBundleRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.machine.MachineConfigBundle;

import org.springframework.stereotype.Repository;

@Repository
public class MachineConfigBundleRepository extends GenericRepository<MachineConfigBundle, Long> implements IMachineConfigBundleRepository {

    @Override
    public MachineConfigBundle getBundleByGav(String gav) {
        // Matches the entity property named "gav" against the string exactly as passed.
        return getByProperty("gav", gav);
    }
}
