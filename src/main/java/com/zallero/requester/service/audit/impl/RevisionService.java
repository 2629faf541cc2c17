/*
 * Thin read-only service over the revision repository that counts matching rows and fetches a
 * criteria-selected list. Both methods override the class-level transaction with a read-only one.
 */
package com.zallero.requester.service.audit.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.audit.IRevisionService;
import com.zallero.dorsadex.repository.audit.IRevisionRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RevisionService implements IRevisionService{

	@Autowired
	private IRevisionRepository repository;

	@Override
	@Transactional(readOnly = true)
	public int getRowCount(Class<?> clazz, SimpleCriteriaBuilder settings) {
		return repository.getCountByCriteria(clazz, settings);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional(readOnly = true)
	public <T> List<T> getItemsByRange(Class<T> clazz, SimpleCriteriaBuilder settings) {
		// Whatever range is fetched comes from settings, since no separate paging arguments are
		// passed.
		return repository.getByCriteria(clazz, settings);
	}
}
