/*
 * Read-only paging contract for revisions: a matching row count and a criteria-selected item list.
 */
package com.zallero.requester.service.audit;

import com.zallero.repository.SimpleCriteriaBuilder;

import java.util.List;

public interface IRevisionService {
    int getRowCount(Class<?> clazz, SimpleCriteriaBuilder settings);

    <T> List<T> getItemsByRange(Class<T> clazz, SimpleCriteriaBuilder settings);
}
