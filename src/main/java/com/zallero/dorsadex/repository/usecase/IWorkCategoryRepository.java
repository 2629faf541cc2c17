/*
 * Repository contract for work categories. It adds a list of category names filtered by executing
 * type, and a map that groups pairs of strings under category-name keys.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import org.apache.commons.lang3.tuple.Pair;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import java.util.List;
import java.util.Map;

public interface IWorkCategoryRepository extends IGenericRepository<WorkCategory, Long> {

    List<String> getCategoriesNamesByType(ExecutingTypeEnum executingType);

    Map<String, List<Pair<String, String>>> getTasksToWorksettingMap();
}
