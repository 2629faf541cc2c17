/*
 * Single callback that receives the ExternalDataStore through onDataStoreChanged.
 */
package com.zallero.requester.service.datastore;

import com.zallero.requester.model.ExternalDataStore;

public interface IDataStoreChangeObservers {
    void onDataStoreChanged(ExternalDataStore externalDataStore);
}
