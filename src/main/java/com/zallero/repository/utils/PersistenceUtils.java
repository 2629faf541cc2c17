package com.zallero.repository.utils;

import java.util.List;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

/**
 * Conversions between the repository criteria and the persistence and search APIs.
 */
public final class PersistenceUtils {

    private PersistenceUtils() {
    }

    /**
     * The sort of a full-text query by the given fields in turn; relevance when there are none.
     */
    public static Sort convertFullTextSort(List<SortField> sortFields) {
        // A null list is treated the same as an empty one.
        if (sortFields == null || sortFields.isEmpty()) {
            return Sort.RELEVANCE;
        }
        // The first field decides the order, and each later field only breaks ties left by the
        // ones before it.
        return new Sort(sortFields.toArray(new SortField[sortFields.size()]));
    }
}
