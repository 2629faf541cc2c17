/*
 * Supplies system data store names: the global variables store, the currency store and the set of
 * all system stores.
 */
package com.zallero.requester.service.datastore;

import java.util.Set;

public interface ISystemExternalDataStoreService {

    String getGlobalVariablesDataStoreName();


    String getCurrencyDataStoreName();

    Set<String> getSystemDataStoreNames();
}
