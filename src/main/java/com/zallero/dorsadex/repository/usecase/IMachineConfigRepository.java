/*
 * Repository contract for machine configurations, adding a content lookup by inclusion code and
 * three yes-or-no checks on a configuration id.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.MachineConfig;

public interface IMachineConfigRepository extends IGenericRepository<MachineConfig, Long> {

    String getConfigContentByInclusionCode(String code);

    boolean hasRun(Long id);

    boolean isBusinessProcessStep(Long id);

    boolean isIncluded(Long id);
}
