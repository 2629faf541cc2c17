/*
 * Abstract base for criteria queries: counting, listing, fetching one and existence checks each
 * forward a SimpleCriteriaBuilder to the repository a subclass returns from getRepository(),
 * inside a read-only transaction.
 */
package com.zallero.requester.service;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public abstract class DataService<T, PK extends Serializable> implements IDataService<T> {

    /**
     * Every operation calls this per use, making it the one link to storage for this class and
     * BaseService.
     */
    protected abstract IGenericRepository<T, PK> getRepository();

    @Override
    @Transactional(readOnly = true)
    public int getRowCount(SimpleCriteriaBuilder criteria) {
        return getRepository().getCountByCriteria(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> getItems(SimpleCriteriaBuilder criteria) {
        return getRepository().getByCriteria(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public T getItem(SimpleCriteriaBuilder criteria) {
        return getRepository().findAny(criteria);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean itemExists(SimpleCriteriaBuilder simpleCriteriaBuilder) {
        return getRepository().entityExists(simpleCriteriaBuilder);
    }

}
