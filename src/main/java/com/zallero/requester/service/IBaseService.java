/*
 * Contract for generic entity services keyed by a Serializable primary key. It adds id, UUID and
 * attribute lookups, eager association loading, save, delete and user-filtered queries to the
 * criteria queries of IDataService; BaseService implements it over a generic repository.
 */
package com.zallero.requester.service;

import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.repository.SimpleCriteriaBuilder;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface IBaseService<T, PK extends Serializable> extends IDataService<T> {

    /**
     * Entity property name that getByUuidEager matches UUID strings against.
     */
    public static final String UUID_PROPERTY = "uuid";
    /**
     * Property name for id-based lookups that take a property name, such as getByIDAndUser.
     */
    public static final String ID_PROPERTY = "id";

    /**
     * Returns an object based on its id. If the object does not exist, null should be returned.
     *
     * @param id primary key
     * @return object to be returned
     */
    T getById(PK id);

    T getByIdEager(PK id, List<String> associations);

    T getByIdEager(PK id, String... associations);

    /**
     * Association names are loaded together with each returned entity.
     */
    List<T> getByIdsEager(final List<PK> ids, List<String> associations);

    List<T> getByIds(final Collection<PK> ids);

    T fetchByIdExclusive(PK id);

    T getByUuidEager(String uuid, List<String> eagerAttributes);

    List<T> getByUuidEager(List<String> uuids, List<String> eagerAttributes);

    T getByAttributeEager(String property, Object propertyValue, List<String> eagerAttributes);

    void saveOrUpdate(T object);

    List<T> findAll();

    List<T> findAll(String... eagerAttributes);

    T save(T object);

    boolean delete(PK id);

    boolean delete(T object);

    boolean delete(Collection<T> t);

    void refresh(T object);

    void flush();

    /**
     * In BaseService, a null or empty filterType applies no user filters and the criteria run as
     * given.
     */
    List<T> getFilteredItems(SimpleCriteriaBuilder criteria, String userName, String timeZone, FilterTypeEnum... filterType);

    int getFilteredRowCount(SimpleCriteriaBuilder criteria, final String userName, final String timeZone,
                            FilterTypeEnum... filterType);

    /**
     * idProperty names the property compared with id; the user's assigned filters further restrict
     * the match.
     */
    T getByIDAndUser(String idProperty, Object id, String userName, final String timeZone,
                                                    FilterTypeEnum filterType, List<String> associations);

    List<T> getByPropertyValuesAndUser(String propertyName, List values, String userName, final String timeZone,
                                                    FilterTypeEnum filterType, List<String> associations);
}
