/*
 * Exposes data store settings: audit and archiving switches plus the names of the global variables
 * and currency data stores.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("wfDataStoreProperties")
public class WFDataStoreProperties {

    /**
     * Both switches default to true, so auditing and archiving stay on unless explicitly set to
     * false.
     */
    @Value("${data.store.audit.enabled:true}")
    private boolean auditEnabled;

    @Value("${data.store.archiving.enabled:true}")
    private boolean dataStoreArchivingEnabled;

    /**
     * The two store names have no default in their placeholders.
     */
    @Value("${global.variables.default.data.store.name}")
    private String globalVariablesDataStoreName;

    @Value("${predefined.data.store.currency}")
    private String currencyDataStoreName;

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    public boolean isDataStoreArchivingEnabled() {
        return dataStoreArchivingEnabled;
    }

    public String getGlobalVariablesDataStoreName() {
        return globalVariablesDataStoreName;
    }
    public String getCurrencyDataStoreName() {
        return currencyDataStoreName;
    }
}
