/*
 * Stores raw byte arrays as DataStore records, giving BaseService the injected repository to work
 * on through getRepository.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.model.DataStore;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.file.IDataStoreService;
import com.zallero.dorsadex.repository.file.IDataStoreRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreService extends BaseService<DataStore,Long> implements IDataStoreService {

	private static final String SCHEDULED_DESCRIPTION = "Scheduled machine campaign data source";

	private final IDataStoreRepository repository;

	@Autowired
	public DataStoreService(IDataStoreRepository repository) {
		this.repository = repository;
	}

	/**
	 * Wraps the bytes in a new DataStore labelled with the scheduled campaign description, saves
	 * it and returns the id the saved instance carries.
	 */
	@Override
	public Long create(byte[] data) {
		DataStore dataStore = new DataStore();
		dataStore.setValue(data);
		dataStore.setDescription(SCHEDULED_DESCRIPTION);

		dataStore = save(dataStore);
		return dataStore.getId();
	}

	@Override
	protected IGenericRepository<DataStore,Long> getRepository() {
		return repository;
	}
}
