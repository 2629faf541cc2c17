/*
 * Base IRuleContext whose BusinessRule is fixed at construction while the working memory and data
 * store service are injected later through setters. It supplies defaults subclasses can override:
 * a new empty fact list on each call, a null comparator, and info and debug descriptions both
 * taken from toString.
 */
package com.zallero.objective.model;

import com.zallero.objective.ComparatorUtils;
import com.zallero.objective.IRuleContext;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.datastore.IExternalDataStoreService;

import java.util.ArrayList;
import java.util.List;

import org.drools.runtime.rule.WorkingMemory;

public class RuleContextSupport implements IRuleContext {

    private static final long serialVersionUID = -1719950917049331402L;

    protected final BusinessRule rule;

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected WorkingMemory workingMemory;
    
    protected IExternalDataStoreService  dataStoreService;

    public RuleContextSupport(BusinessRule rule) {
        super();
        this.rule = rule;
        
    }

    @Override
    public void setWorkingMemory(WorkingMemory workingMemory) {
        this.workingMemory = workingMemory;
    }

    @Override
    public BusinessRule getRule() {
        return rule;
    }

    @Override
    public List<Object> getRuleFacts() {
        return new ArrayList<Object>();
    }

    @Override
    public ComparatorUtils<?> getComparator() {
        return null;
    }
    
    @Override
    public List<Object[]> queryDataStore(String storeName, String query)  {
        // Forwards to the injected service, so setDataStoreService must be called before any
        // query.
        return dataStoreService.query(storeName, query);
    }
    
    public IExternalDataStoreService getDataStoreService() {
        return dataStoreService;
    }

    public void setDataStoreService(IExternalDataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    @Override
    public String getInfoDescription() {
        return toString();
    }

    @Override
    public String getDebugDescription() {
        return toString();
    }

}
