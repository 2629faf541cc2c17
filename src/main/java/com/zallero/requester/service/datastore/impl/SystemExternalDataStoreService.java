/*
 * A Spring service that reads the two system data store names from WFDataStoreProperties on each
 * call and reports them singly or together as a set.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.google.common.collect.Sets;
import com.dorsadex.service.properties.WFDataStoreProperties;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemExternalDataStoreService implements ISystemExternalDataStoreService {

    private final WFDataStoreProperties wfDataStoreProperties;

    @Autowired
    public SystemExternalDataStoreService(WFDataStoreProperties wfDataStoreProperties) {
        this.wfDataStoreProperties = wfDataStoreProperties;
    }

    @Override
    public String getGlobalVariablesDataStoreName() {
        return wfDataStoreProperties.getGlobalVariablesDataStoreName();
    }

    @Override
    public String getCurrencyDataStoreName() {
        return wfDataStoreProperties.getCurrencyDataStoreName();
    }

    /**
     * The names go into a HashSet, so two equal names give a one-element set.
     */
    @Override
    public Set<String> getSystemDataStoreNames() {
        return Sets.newHashSet(
                getGlobalVariablesDataStoreName(),
                getCurrencyDataStoreName()
        );
    }
}
