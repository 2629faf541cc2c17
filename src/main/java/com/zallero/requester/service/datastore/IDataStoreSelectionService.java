/*
 * Declares two row reads returning DbRowDTO lists: one runs raw SQL against a store chosen by int
 * id, the other selects named columns with string filters in batches.
 */
package com.zallero.requester.service.datastore;

import com.zallero.requester.service.datastore.dto.DbRowDTO;

import java.util.List;
import java.util.Map;

public interface IDataStoreSelectionService {

    List<DbRowDTO> executeSelectQuery(int dataStoreId, String sqlQuery);

    List<DbRowDTO> selectColumnsWithOptionalFilters(String tableName, List<String> columnList, Map<String, String> filterMap, int batchSize);

}
