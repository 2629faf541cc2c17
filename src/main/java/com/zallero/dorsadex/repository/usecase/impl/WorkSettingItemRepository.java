/*
 * Spring repository bean for WorkSettingItem entities; it inherits all behaviour from the generic
 * repository and adds none.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IWorkSettingItemRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.usecase.WorkSettingItem;
import org.springframework.stereotype.Repository;

@Repository
public class WorkSettingItemRepository extends GenericRepository<WorkSettingItem, Long> implements IWorkSettingItemRepository {
}
