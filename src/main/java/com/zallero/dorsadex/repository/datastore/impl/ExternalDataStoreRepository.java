/*
 * Read-only Hibernate queries over external data stores, each method marked read-only
 * transactional and run on the session that GenericRepository supplies. Lookups by field schema,
 * name, type or missing archive table return either entities or id/name projections. The
 * projections are folded into insertion-ordered collections so that the query's order by survives
 * in the result. findConfigurationUsages merges two queries, one for each way a campaign
 * configuration can reference a store.
 */
package com.zallero.dorsadex.repository.datastore.impl;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.zallero.dorsadex.repository.datastore.IExternalDataStoreRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.enums.ExternalDataStoreType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ExternalDataStoreRepository extends GenericRepository<ExternalDataStore, Long> implements IExternalDataStoreRepository {

    @Override
    @Transactional(readOnly = true)
    public List<ExternalDataStore> getDataStoresByFieldScheme(FieldSchema fieldSchema) {
        // fieldSchema must be non-null, because its id is read before the query runs; ordering by
        // id gives a stable result.
        return getSession().createQuery("from ExternalDataStore d where d.fieldSchema.id = :fieldSchemaId order by d.id",
                ExternalDataStore.class)
                .setParameter("fieldSchemaId", fieldSchema.getId())
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> findConfigurationUsages(Long dataStoreId) {
        // First source: campaigns whose configuration lists the store among its dataStores;
        // deleted campaigns are skipped.
        List<Long> inDataStores = getSession().createQuery("select distinct c.id from CampaignConfiguration cc"
                + " join cc.campaign c join cc.dataStores d where d.id = :dataStoreId and c.deleted = false", Long.class)
                .setParameter("dataStoreId", dataStoreId)
                .list();
        // Second source: campaigns whose configuration has a parameter holding the store as its
        // valueHolder, again skipping deleted campaigns.
        List<Long> inParameters = getSession().createQuery("select distinct c.id from CampaignConfigurationParameter p"
                + " join p.campaignConfiguration cc join cc.campaign c where p.valueHolder.id = :dataStoreId"
                + " and c.deleted = false", Long.class)
                .setParameter("dataStoreId", dataStoreId)
                .list();
        // The LinkedHashSet drops campaigns found by both queries while keeping first-seen order,
        // e.g. [3, 7] and [7, 9] give [3, 7, 9].
        LinkedHashSet<Long> result = new LinkedHashSet<>(inDataStores);
        result.addAll(inParameters);
        return new ArrayList<>(result);
    }

    @Override
    @Transactional(readOnly = true)
    public Long findDataStoreIdByName(String dataStoreName) {
        // Names are not assumed unique: a limit of one with order by id picks the lowest id among
        // the stores that share the name.
        List<Long> ids = getSession().createQuery("select d.id from ExternalDataStore d where d.name = :name order by d.id",
                Long.class)
                .setParameter("name", dataStoreName)
                .setMaxResults(1)
                .list();
        // No match gives null rather than an exception.
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> findByType(ExternalDataStoreType type) {
        // Each projection row is an Object[] of {id, name}, sorted by name and then by id.
        List<Object[]> rows = getSession().createQuery("select d.id, d.name from ExternalDataStore d where d.type = :type"
                + " order by d.name, d.id", Object[].class)
                .setParameter("type", type)
                .list();
        // The LinkedHashMap keeps the query's name order, which a plain HashMap would lose.
        Map<Long, String> result = new LinkedHashMap<>();
        for (Object[] row : rows) {
            // The casts follow the select list, so changing that list means changing these
            // indexes.
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ExternalDataStore> findDataStoresWithoutArchive() {
        // Both a null and an empty archive table name count as having no archive.
        return getSession().createQuery("from ExternalDataStore d where d.archiveTableName is null"
                + " or d.archiveTableName = '' order by d.id", ExternalDataStore.class)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> findAllDataStoreNames() {
        // There is no distinct, so a name shared by several stores appears once per store.
        return getSession().createQuery("select d.name from ExternalDataStore d order by d.name", String.class).list();
    }

    @Override
    @Transactional(readOnly = true)
    public SetMultimap<Long, String> loadDataStoreColumnNames(ExternalDataStoreType type) {
        // The inner join leaves out stores of the type that have no columns; ordering by store id
        // and then column id keeps each store's names in column order.
        List<Object[]> rows = getSession().createQuery("select d.id, c.name from ExternalDataStoreColumn c join c.dataStore d"
                + " where d.type = :type order by d.id, c.id", Object[].class)
                .setParameter("type", type)
                .list();
        // LinkedHashMultimap keeps that order per key, and because it is a set multimap a repeated
        // column name for the same store is kept only once.
        SetMultimap<Long, String> result = LinkedHashMultimap.create();
        for (Object[] row : rows) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }
}
