/*
 * Declares a DataStore service keyed by Long that can also create an entry from raw bytes,
 * returning a Long.
 */
package com.zallero.requester.service.file;

import com.zallero.model.DataStore;
import com.zallero.requester.service.IBaseService;

public interface IDataStoreService extends IBaseService<DataStore, Long> {

    Long create(byte[] content);
}
