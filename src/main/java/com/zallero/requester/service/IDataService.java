/*
 * Minimal criteria-query contract: a count, a list, one item or an existence check, each for a
 * SimpleCriteriaBuilder.
 */
package com.zallero.requester.service;

import com.zallero.repository.SimpleCriteriaBuilder;

import java.util.List;

public interface IDataService<T> {

    int getRowCount(SimpleCriteriaBuilder criteria);

    List<T> getItems(SimpleCriteriaBuilder criteria);

    T getItem(SimpleCriteriaBuilder criteria);

    boolean itemExists(SimpleCriteriaBuilder simpleCriteriaBuilder);

}
