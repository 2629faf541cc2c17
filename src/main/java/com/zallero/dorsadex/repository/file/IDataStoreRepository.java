package com.zallero.dorsadex.repository.file;

import com.zallero.model.DataStore;
import com.zallero.repository.IGenericRepository;

public interface IDataStoreRepository extends IGenericRepository<DataStore, Long> {
}
