package com.zallero.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access shared by every entity repository. A property value that is a collection or an array
 * matches any of its elements.
 */
public interface IGenericRepository<T, PK extends Serializable> {

    T getById(PK id);

    /**
     * Null or empty ids give an empty list without running a query.
     */
    List<T> getByIds(Collection<PK> ids);

    /**
     * Loads the entity under a pessimistic write lock held until the transaction ends.
     */
    T fetchByIdExclusive(PK id);

    /**
     * Locks the first matching row with a pessimistic write lock; returns null when nothing
     * matches.
     */
    T fetchByPropertyExclusive(String property, Object value);

    /**
     * Loads by id and initializes the dotted association paths; a null id gives null.
     */
    T fetchEagerlyById(PK id, List<String> associations);

    List<T> fetchEagerlyById(Collection<PK> ids, List<String> associations);

    /**
     * One entity whose property equals the value, or null.
     */
    T getByProperty(String property, Object value);

    T getByProperty(String property, Object value, boolean cacheable);

    List<T> findByProperty(String property, Object value);

    List<T> findByProperties(Map<String, Object> properties);

    Long countByProperty(String property, Object value);

    Long countByProperty(String property, Object value, boolean cacheable);

    Long countByProperties(Map<String, Object> properties);

    /**
     * The distinct ids of the matching entities.
     */
    List<Long> findIdsByProperty(String property, Object value);

    /**
     * The id of one matching entity, or null.
     */
    Long getIdByProperty(String property, Object value);

    T getEager(String property, Object value, String... eagerAttributes);

    T getEager(String property, Object value, SimpleCriteriaBuilder criteria, String... eagerAttributes);

    List<T> getEagerItems(String property, List values, SimpleCriteriaBuilder criteria, String... eagerAttributes);

    List<T> findEager(String property, Object value, String... eagerAttributes);

    List<T> findEagerByProperties(Map<String, Object> properties, String... eagerAttributes);

    List<T> findByExample(T example, String... excludeProperties);

    List<T> findByExample(T example, Collection<String> excludeProperties);

    List<T> findAll();

    List<T> findAll(SimpleCriteriaBuilder criteria);

    List<T> findAllNoCache(SimpleCriteriaBuilder criteria);

    List<T> getByCriteria(SimpleCriteriaBuilder criteria);

    int getCountByCriteria(SimpleCriteriaBuilder criteria);

    /**
     * The first entity matching the criteria, or null.
     */
    T findAny(SimpleCriteriaBuilder criteria);

    /**
     * True when at least one entity matches; only an id is read.
     */
    boolean entityExists(SimpleCriteriaBuilder criteria);

    T create(T entity);

    void saveOrUpdate(T entity);

    void saveOrUpdate(Collection<T> entities);

    void saveList(Collection<T> entities);

    T merge(T entity);

    /**
     * Deletes the entity with the id; returns it, or null when there is none.
     */
    T delete(PK id);

    /**
     * A detached instance is merged before it is deleted.
     */
    void delete(T entity);

    void delete(Collection<T> entities);

    boolean contains(T entity);

    /**
     * Reads the stored state of the entity with the id into the given instance, which the session
     * then holds.
     */
    void load(T entity, PK id);

    void refresh(T entity);

    void evict(T entity);

    void flush();
}
