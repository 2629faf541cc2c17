/*
 * Each usage is built either from a machine config with a name, or from a question with an id or a
 * name; the resolved ExternalDataStore is attached later through setDataStore. Equality and
 * hashing use config, id, name and question but not the attached store. Because setDataStore
 * rewrites id and name, resolving a usage changes its hash code, so a usage held in a HashSet has
 * to be removed before resolving and re-added afterwards to stay findable.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;

/**
 * Describes external data store usage in a machine config or a question. The data store
 * is referred by its id or by its name.
 *
 */
public class DataStoreUsage {

    /**
     * Set by the id constructor or by setDataStore; usages built by name keep it null until
     * resolved.
     */
    private Long dataStoreId;

    private String dataStoreName;
    
    /**
     * Null until setDataStore is called.
     */
    private ExternalDataStore dataStore;

    private MachineConfig config;

    private Question question;

    public DataStoreUsage(String dataStoreName, MachineConfig config) {
        this.dataStoreName = dataStoreName;
        this.config = config;
    }

    public DataStoreUsage(Long dataStoreId, Question question) {
        this.dataStoreId = dataStoreId;
        this.question = question;
    }

    public DataStoreUsage(String dataStoreName, Question question) {
        this.dataStoreName = dataStoreName;
        this.question = question;
    }

    public ExternalDataStore getDataStore() {
        return dataStore;
    }

    public Long getDataStoreId() {
        return dataStoreId;
    }

    /**
     * @return data store name that matches data store in database or in package.
     */
    public String getDataStoreName() {
        return dataStoreName;
    }

    /**
     * Copies id and name from the store over whatever the constructor set. For example, a usage
     * built with name "orders" and resolved to a store with id 7 named "Orders" then reports id 7
     * and name "Orders". A null store is assigned first and then throws NullPointerException on
     * getId.
     */
    public void setDataStore(ExternalDataStore dataStore) {
        this.dataStore = dataStore;
        this.dataStoreId = dataStore.getId();
        this.dataStoreName = dataStore.getName();
    }

    public MachineConfig getConfig() {
        return config;
    }

    public Question getQuestion() {
        return question;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null-safe over the same four fields as equals; the attached store is left out.
        result = prime * result + ((config == null) ? 0 : config.hashCode());
        result = prime * result + ((dataStoreId == null) ? 0 : dataStoreId.hashCode());
        result = prime * result + ((dataStoreName == null) ? 0 : dataStoreName.hashCode());
        result = prime * result + ((question == null) ? 0 : question.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataStoreUsage other = (DataStoreUsage) obj;
        if (config == null) {
            if (other.config != null)
                return false;
        } else if (!config.equals(other.config))
            return false;
        if (dataStoreId == null) {
            if (other.dataStoreId != null)
                return false;
        } else if (!dataStoreId.equals(other.dataStoreId))
            return false;
        if (dataStoreName == null) {
            if (other.dataStoreName != null)
                return false;
        } else if (!dataStoreName.equals(other.dataStoreName))
            return false;
        if (question == null) {
            if (other.question != null)
                return false;
        } else if (!question.equals(other.question))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Omits config, question and the attached store.
        return "DataStoreUsage [dataStoreId=" + dataStoreId + ", dataStoreName=" + dataStoreName + "]";
    }

}
