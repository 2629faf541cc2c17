/*
 * Generic transactional service base that reads, saves and deletes entities through the repository
 * a subclass supplies via getRepository(), inherited from DataService. Most lookups run in
 * read-only transactions, and the class-level annotation gives the remaining public methods a
 * read-write one. The user-filtered queries first load the filters assigned to a user from
 * IFilterService. FilterHelperUtil then adds each filter's restrictions to a SimpleCriteriaBuilder
 * before the repository runs the query, so results are narrowed by that user's filters. Eager
 * variants pass association names for the repository to load together with each entity.
 */
package com.zallero.requester.service;

import com.zallero.account.model.Filter;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.utils.FilterHelperUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies to public methods without their own annotation, such as fetchByIdExclusive, save, delete
 * and flush, so they run in a read-write transaction.
 */
@Transactional
public abstract class BaseService<T, PK extends Serializable> extends DataService<T, PK>
                                                              implements IBaseService<T, PK>  {

    /**
     * Protected, so subclasses can add filter restrictions to their own criteria the same way the
     * filtered queries here do.
     */
    @Autowired
    protected FilterHelperUtil filterHelperUtil;

    /**
     * Source of the filters assigned to a user; every filtered query below reads from it.
     */
    @Autowired
    private IFilterService filterService;

    @Override
    @Transactional(readOnly = true)
    public T getById(PK id) {
        return getRepository().getById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public T getByIdEager(PK id, List<String> associations) {
        return getRepository().fetchEagerlyById(id, associations);
    }

    @Override
    @Transactional(readOnly = true)
    public T getByIdEager(PK id, String... associations) {
        // Wraps the varargs in a list and delegates, so both overloads reach the repository the
        // same way; calling with no names passes an empty list.
        return getByIdEager(id, Arrays.asList(associations));
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> getByIdsEager(final List<PK> ids, List<String> associations) {
        return getRepository().fetchEagerlyById(ids, associations);
    }

    /**
     * Returns early on an empty collection without touching the repository. It passes an empty
     * association list so only the entities themselves are fetched. A null collection fails at
     * isEmpty with a NullPointerException.
     */
    @Transactional
    public List<T> getByIds(final Collection<PK> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return getRepository().fetchEagerlyById(ids, Collections.<String>emptyList());
    }

    public T fetchByIdExclusive(PK id) {
        return getRepository().fetchByIdExclusive(id);
    }

    public T getByUuidEager(String uuid, List<String> eagerAttributes) {
        // A null list becomes an empty array, so the repository receives no association names
        // instead of null.
        String[] eagerAttrs = null != eagerAttributes ? eagerAttributes.toArray(new String[0]) : new String[0];
        return getRepository().getEager(UUID_PROPERTY, uuid, eagerAttrs);
    }

    public List<T> getByUuidEager(List<String> uuids, List<String> eagerAttributes) {
        String[] eagerAttrs = null != eagerAttributes ? eagerAttributes.toArray(new String[0]) : new String[0];
        // The criteria builder from getInstance carries no restrictions of its own, so only the
        // UUID match on UUID_PROPERTY narrows the result.
        return getRepository().getEagerItems(UUID_PROPERTY, uuids, SimpleCriteriaBuilder.getInstance(), eagerAttrs);
    }

    public T getByAttributeEager(String property, Object propertyValue, List<String> eagerAttributes) {
        String[] eagerAttrs = null != eagerAttributes ? eagerAttributes.toArray(new String[0]) : new String[0];
        return getRepository().getEager(property, propertyValue, eagerAttrs);
    }

    @Override
    public boolean delete(PK id) {
        // Returns true once the repository call returns; a failure reaches the caller only as an
        // exception.
        getRepository().delete(id);
        return true;
    }

    @Override
    public boolean delete(T object) {
        getRepository().delete(object);
        return true;
    }

    @Override
    public boolean delete(Collection<T> objects) {
        // Deletes one object per repository call inside this method's single transaction; an empty
        // collection makes no calls and still returns true.
        for (T t : objects) {
            getRepository().delete(t);
        }
        return true;
    }

    @Override
    public T save(T object) {
        // Returns the object produced by the repository's merge, not the argument itself.
        return getRepository().merge(object);
    }

    public void saveOrUpdate(T object) {
        getRepository().saveOrUpdate(object);
    }

    @Override
    @Transactional(readOnly = true)
    public List<T> findAll() {
        return getRepository().findAll();
    }

    @Transactional
    public List<T> findAll(String... eagerAttributes) {
        // Uses a fresh builder holding only eager attributes and no restrictions, so every row
        // comes back with the named associations.
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        simpleCriteriaBuilder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
        return getRepository().getByCriteria(simpleCriteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public void refresh(T object) {
        getRepository().refresh(object);
    }

    public void flush() {
        getRepository().flush();
    }

    @Transactional(readOnly = true)
    public List<T> getFilteredItems(SimpleCriteriaBuilder criteria, final String userName, final String timeZone,
                                    @Nullable FilterTypeEnum...filterType) {
        // A null or empty filterType skips the lookup and uses the caller's criteria as given.
        // Otherwise each assigned filter adds restrictions to that same builder, so the caller's
        // object is changed. For example, two assigned filters mean two calls to
        // addRestrictionsFromFilterToCriteriaBuilder before the query.
        if(filterType != null && filterType.length > 0){
            List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, filterType);
            for (Filter filter : assignedFilters) {
                filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, timeZone);
            }
        }
        // super.getItems calls DataService's version directly, so a subclass override of getItems
        // is not used here.
        return super.getItems(criteria);
    }

    @Transactional(readOnly = true)
    public int getFilteredRowCount(SimpleCriteriaBuilder criteria, final String userName, final String timeZone,
                                    @Nullable FilterTypeEnum...filterType) {
        // Same filter step as getFilteredItems. Because restrictions are added to the passed
        // builder, reusing one builder for both methods adds them again on the second call.
        if(filterType != null && filterType.length > 0){
            List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, filterType);
            for (Filter filter : assignedFilters) {
                filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, timeZone);
            }
        }
        return super.getRowCount(criteria);
    }

    @Transactional(readOnly = true)
    public T getByIDAndUser(String idProperty, Object id, String userName, final String timeZone,
                                                            @Nullable FilterTypeEnum filterType, List<String> associations) {
        // Filters are looked up even when filterType is null, and the null is passed to
        // filterService as it is.
        List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, filterType);
        String[] assosiationsArray = associations != null ? associations.toArray(new String[0]) : new String[0];

        // A fresh builder holds only the filter restrictions. getEager matches id on the property
        // named by idProperty, for example UUID_PROPERTY for a UUID string.
        SimpleCriteriaBuilder criteriaBuilder = SimpleCriteriaBuilder.getInstance();
        for (Filter filter : assignedFilters) {
            filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteriaBuilder, filter, timeZone);
        }
        return getRepository().getEager(idProperty, id, criteriaBuilder, assosiationsArray);
    }

    @Transactional(readOnly = true)
    public List<T> getByPropertyValuesAndUser(String propertyName, List values, String userName, final String timeZone,
                                                            @Nullable FilterTypeEnum filterType, List<String> associations) {
        List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, filterType);
        String[] assosiationsArray = associations != null ? associations.toArray(new String[0]) : new String[0];

        SimpleCriteriaBuilder criteriaBuilder = SimpleCriteriaBuilder.getInstance();
        for (Filter filter : assignedFilters) {
            filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteriaBuilder, filter, timeZone);
        }
        // Same as getByIDAndUser, but matches the property against every value in the list and
        // returns all entities that also pass the user's filters.
        return getRepository().getEagerItems(propertyName, values, criteriaBuilder, assosiationsArray);
    }

    @Transactional(readOnly = true)
    public T getItem(SimpleCriteriaBuilder simpleCriteriaBuilder) {
        // Same body as the DataService version: returns any one entity matching the criteria.
        return getRepository().findAny(simpleCriteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean itemExists(SimpleCriteriaBuilder simpleCriteriaBuilder) {
        return getRepository().entityExists(simpleCriteriaBuilder);
    }

}
