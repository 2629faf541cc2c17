/*
 * Spring repository bean for MachineWorkSetting entities; it inherits all behaviour from the
 * generic repository and adds none.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IMachineWorkSettingRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import org.springframework.stereotype.Repository;

@Repository
public class MachineWorkSettingRepository extends GenericRepository<MachineWorkSetting, Long> implements IMachineWorkSettingRepository {
}
