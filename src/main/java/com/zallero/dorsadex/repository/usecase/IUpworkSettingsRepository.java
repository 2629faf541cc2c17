/*
 * Repository contract for UpworkSettings entities keyed by Long; it declares no methods of its
 * own.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.upwork.UpworkSettings;

public interface IUpworkSettingsRepository extends IGenericRepository<UpworkSettings, Long> {
}
