/*
 * Repository contract for WorkSettingItem entities keyed by Long; it declares no methods of its
 * own.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.usecase.WorkSettingItem;

public interface IWorkSettingItemRepository extends IGenericRepository<WorkSettingItem, Long> {
}
