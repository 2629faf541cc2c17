/*
 * Turns flat taxonomy rows from a data store into a category tree. process maps header names to
 * column positions and counts the consecutive category0, category1 and following headers. It then
 * regroups each row into per-level lists of category, id and description values, which
 * TaxonomyConverter folds into nested Category nodes.
 */
package com.dorsadex.service.datastore;

import com.zallero.requester.service.datastore.impl.DataStoreAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConvertTaxonomyDataToTree {
    private static final String[] allColumns = {"category", "id", "description"};
    private final DataStoreAccessor.DataStoreData data;

    public ConvertTaxonomyDataToTree(DataStoreAccessor.DataStoreData data) {
        this.data = data;
    }

    public Object process() {
        Map<String, Integer> columnIndexes = new HashMap<>();
        for (int i = 0; i < data.getHeaders().length; i++) {
            columnIndexes.put(data.getHeaders()[i], i);
        }

        int categoriesCount = 0;
        // Counting stops at the first missing index, so headers category0 and category2 without
        // category1 give a count of 1.
        while (columnIndexes.get("category" + categoriesCount) != null) {
            categoriesCount++;
        }

        if (categoriesCount == 0) {
            throw new IllegalArgumentException("No category columns found in the data store.");
        }

        Map<String, List<List<String>>> values = buildValuesMap(data, columnIndexes, categoriesCount);

        return new TaxonomyConverter().toCategoriesTree(
                values.get("category"),
                values.get("id"),
                values.get("description"));
    }

    /**
     * For each row and each prefix it produces a list of length categoriesCount, with null for a
     * missing column such as description1 or a null cell. The three lists therefore stay aligned
     * by level, and rows stay aligned by index across prefixes.
     */
    private Map<String, List<List<String>>> buildValuesMap(DataStoreAccessor.DataStoreData data, Map<String, Integer> columnIndexes, int categoriesCount) {
        Map<String, List<List<String>>> values = new HashMap<>();
        for (Object[] row : data.getRows()) {
            for (String columnPrefix : allColumns) {
                List<String> columnValues = new ArrayList<>();
                for (int i = 0; i < categoriesCount; i++) {
                    Integer columnIndex = columnIndexes.get(columnPrefix + i);
                    String value = null;
                    if (columnIndex != null) {
                        value = Objects.toString(row[columnIndex], null);
                    }
                    columnValues.add(value);
                }
                values.computeIfAbsent(columnPrefix, k -> new ArrayList<>());
                values.get(columnPrefix).add(columnValues);
            }
        }

        return values;
    }
}
