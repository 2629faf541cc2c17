/*
 * Repository contract for MachineWorkSetting entities keyed by Long; it declares no methods of its
 * own.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.usecase.MachineWorkSetting;

public interface IMachineWorkSettingRepository extends IGenericRepository<MachineWorkSetting, Long> {
}
