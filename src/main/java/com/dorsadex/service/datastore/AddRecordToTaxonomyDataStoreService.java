/*
 * Adds a taxonomy record to an external data store unless a row with the same category path
 * already exists, and returns the id of the deepest category. The record JSON becomes a map that
 * must hold exactly category0 to categoryN-1. A lookup on all N category columns finds an existing
 * row; otherwise insertNewRecordToDs builds a new row, reusing the ids of matching prefixes level
 * by level. The lookup is repeated inside a lock on this instance before inserting.
 */
package com.dorsadex.service.datastore;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.requester.service.datastore.impl.DataStoreAccessor;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for processing data store special cases.
 */
@Service
public class AddRecordToTaxonomyDataStoreService {

    private static final Logger logger = LoggerFactory.getLogger(AddRecordToTaxonomyDataStoreService.class);

    @Autowired
    private IDataStoreAccessor dataStoreAccessor;

    /**
     * Add new record to taxonomy data store.
     */
    public String process(ExternalDataStore dataStore, String recordJson, DataStoreAuditContext auditContext) {
        Map<String, String> recordFields = GsonUtils.GSON.fromJson(recordJson, GsonUtils.TYPE_MAP_STRING_STRING);

        // N is the map size, so any other key leaves an expected key missing: {category0,
        // category1, note} gives N = 3 with no category2, and validation fails.
        int categoriesSize = recordFields.size();
        if (!validateInputData(recordFields, categoriesSize)) {
            logger.error("Record json is not valid. " + recordJson);
            return null;
        }

        String existingRecordId = getExistingRecordId(dataStore, recordFields, categoriesSize);

        // Double-checked: the unlocked lookup serves the common case of an existing path, and the
        // re-check under the lock catches a row that another thread on this instance inserted
        // after the first lookup.
        if (existingRecordId == null) {
            synchronized (this) {
                existingRecordId = getExistingRecordId(dataStore, recordFields, categoriesSize);

                if (existingRecordId == null) {
                    existingRecordId = insertNewRecordToDs(dataStore, recordFields, categoriesSize, auditContext);
                }
            }
        }

        return existingRecordId;
    }

    /**
     * Matches every category level and reads the deepest id; with N = 3 it filters on category0 to
     * category2 and returns id2, or null when no row matches.
     */
    public String getExistingRecordId(ExternalDataStore dataStore, Map<String, String> recordFields, int categoriesSize) {
        int deep = categoriesSize - 1;
        SimpleCriteriaBuilder criteriaToFindDuplicate = createCriteriaToFindDuplicate(recordFields, deep);

        DataStoreAccessor.DataStoreData duplicateData = dataStoreAccessor.load(dataStore, 0, 1, criteriaToFindDuplicate);

        return getCategoryId(duplicateData, deep);
    }

    /**
     * Each level i is looked up by categories 0..i and reuses that row's id i, so a new leaf under
     * an existing parent keeps the parent's ids.
     */
    private String insertNewRecordToDs(ExternalDataStore dataStore, Map<String, String> recordFields, int categoriesSize, DataStoreAuditContext auditContext) {
        logger.info("Add new item to DS={}, with params={}", dataStore.getName(), recordFields.toString());

        String lastCategoryId = null;

        List<String> rowKeysList = new ArrayList<>(recordFields.keySet());
        // The key and value lists are paired by index, following the iteration order of the same
        // map.
        List<Object> rowValuesList = new ArrayList<>(recordFields.values());

        for (int i = 0; i < categoriesSize; i++) {
            SimpleCriteriaBuilder criteriaToFindDuplicate = createCriteriaToFindDuplicate(recordFields, i);
            DataStoreAccessor.DataStoreData duplicateData = dataStoreAccessor.load(dataStore, 0, 1, criteriaToFindDuplicate);

            // Example: for path A/B where a row with category0 = A exists but none with A and B,
            // id0 is copied from that row and id1 is a new UUID.
            lastCategoryId = getCategoryId(duplicateData, i);

            if (lastCategoryId == null) {
                lastCategoryId = UUIDUtils.generateUUID();
            }

            rowKeysList.add("id" + i);
            rowValuesList.add(lastCategoryId);
        }

        // When the data store has an _active_status column, the new row is stored with it set to
        // FALSE.
        if (dataStore.isColumnExist("_active_status")) {
            rowKeysList.add("_active_status");
            rowValuesList.add("FALSE");
        }

        String[] keys = rowKeysList.toArray(new String[rowKeysList.size()]);
        Object[] values = rowValuesList.toArray(new Object[rowKeysList.size()]);
        dataStoreAccessor.insertRow(dataStore, keys, values, auditContext);

        // This is the deepest-level id, the same column that getExistingRecordId reads.
        return lastCategoryId;
    }

    /**
     * Looks only at the first returned row, for the header named id plus deep; no rows, no such
     * column or a null cell all give null.
     */
    private String getCategoryId(DataStoreAccessor.DataStoreData data, int deep) {
        if (data != null && !data.getRows().isEmpty()) {
            Object[] values = data.getRows().iterator().next();
            String[] headers = data.getHeaders();

            for (int i = 0; i < headers.length; i++) {
                if (headers[i].equals("id" + deep)) {
                    Object value = values[i];

                    return value == null ? null : value.toString();
                }
            }
        }

        return null;
    }



    /**
     * Adds equality conditions on category0 through category{deep}: deep = 1 matches rows whose
     * first two categories equal the record's, and deep = -1 adds none.
     */
    private SimpleCriteriaBuilder createCriteriaToFindDuplicate(Map<String, String> recordFields, int deep) {
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();

        for (int i = 0; i <= deep; i++) {
            String categoryName = "category" + i;

            criteria.add(SimpleCriteriaBuilder.Expression.forName(categoryName).eq(recordFields.get(categoryName)));
        }

        return criteria;
    }

    /**
     * Removes each expected key that is present; the result is true only if none are left.
     */
    private boolean validateInputData(Map<String, String> recordFields, int categorySize) {
        List<String> expectedColumns = new ArrayList<>();

        for (int i = 0; i < categorySize; i++) {
            expectedColumns.add("category" + i);
        }

        for (Iterator<String> iterator = expectedColumns.iterator(); iterator.hasNext(); ) {
            String next = iterator.next();

            if (recordFields.containsKey(next)) {
                iterator.remove();
            }
        }

        return expectedColumns.isEmpty();
    }
}
