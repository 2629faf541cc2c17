package com.zallero.dorsadex.repository.file.impl;

import com.zallero.dorsadex.repository.file.IDataStoreRepository;
import com.zallero.model.DataStore;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

/**
 * Repository bean for the com.zallero.model DataStore, not ExternalDataStore.
 */
@Repository
public class DataStoreRepository extends GenericRepository<DataStore, Long> implements IDataStoreRepository {
}
