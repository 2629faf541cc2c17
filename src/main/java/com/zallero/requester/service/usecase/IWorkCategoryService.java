/*
 * Extends the generic WorkCategory service with queries by executing type, optionally only enabled
 * ones, category names, categories with work settings, and a task-to-pairs map.
 */
package com.zallero.requester.service.usecase;

import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface IWorkCategoryService extends IBaseService<WorkCategory, Long> {

	public List<WorkCategory> getByType(ExecutingTypeEnum type);

	public List<WorkCategory> getEnabledByType(ExecutingTypeEnum type);

	public List<String> getCategoriesNames(ExecutingTypeEnum type);

	public List<WorkCategory> getCategoriesWithWorksettings();

	public Map<String, List<Pair<String, String>>> getTasksToWorksettingMap();

	public WorkCategory findByPublicId(String publicId);

	/**
	 * With no enabler names the varargs array is empty, not null.
	 */
	public List<WorkCategory> getWorkCategories(ExecutingTypeEnum type, String... enablerCategoryNames);

	public List<WorkCategory> getMachineCategories();

}
