/*
 * Builds a map that gives every column name the TEXT type. The LinkedHashMap keeps the names in
 * the input's order, and duplicate names collapse into one entry.
 */
package com.zallero.requester.service.datastore.utils;

import com.zallero.requester.model.enums.DataStoreColumnType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStoreUtil {

    public static Map<String, DataStoreColumnType> mapColumnTypeToTextColumnType(Collection<String> columnNames) {
        Map<String, DataStoreColumnType> columns = new LinkedHashMap<>();
        for(String ent : columnNames) {
            columns.put(ent, DataStoreColumnType.TEXT);
        }
        return columns;
    }

}
