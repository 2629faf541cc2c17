/*
 * Extends the generic UpworkSettings service with Long ids and adds a lookup of the Upwork
 * category list.
 */
package com.zallero.requester.service.upwork;

import com.zallero.requester.model.upwork.UpworkSettings;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.upwork.impl.categories.UpworkCategory;

import java.util.List;

public interface IUpworkService extends IBaseService<UpworkSettings, Long> {
	List<UpworkCategory> getUpworkCategories();
}
