/*
 * Spring repository bean for UpworkSettings entities; it inherits all behaviour from the generic
 * repository and adds none.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IUpworkSettingsRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.upwork.UpworkSettings;
import org.springframework.stereotype.Repository;

@Repository
public class UpworkSettingsRepository extends GenericRepository<UpworkSettings, Long> implements IUpworkSettingsRepository {
}
