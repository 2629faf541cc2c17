/*
 * Base contract for work-setting services, parameterised by AbstractWorkSetting subtype with Long
 * ids.
 */
package com.zallero.requester.service.usecase;

import com.zallero.requester.model.usecase.AbstractWorkSetting;
import com.zallero.requester.service.IBaseService;

public interface IAbstractWorkSettingService<T extends AbstractWorkSetting> extends IBaseService<T, Long> {

	public T getBlank();

}
