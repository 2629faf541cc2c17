/*
 * Reads a run's snapshots through the snapshot repository, on top of BaseService's generic
 * operations. Both queries filter on the run id and sort by creationDate, newest first.
 * getLastSnapshots also sets a limit, so with limit 5 it returns the run's five most recent
 * snapshots. Both run in read-only transactions.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.repository.SimpleCriteriaBuilder.Order;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.SnapshotMeta;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.file.ISnapshotService;
import com.zallero.dorsadex.repository.file.ISnapshotRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SnapshotService extends BaseService<Snapshot, Long> implements ISnapshotService {

	@Autowired
	private ISnapshotRepository snapshotRepository;

	@Override
	protected IGenericRepository<Snapshot, Long> getRepository() {
		// Raw cast that adapts the specific repository to the generic type BaseService expects.
		return (IGenericRepository) snapshotRepository;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Snapshot> getSnapshots(Long runId) {
		return getSnapshotsByRunIdAndCriteria(runId, SimpleCriteriaBuilder.getInstance());
	}

	@Override
	@Transactional(readOnly = true)
	public List<Snapshot> getLastSnapshots(Long runId, int limit) {
		SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
		criteria.setLimit(limit);
		return getSnapshotsByRunIdAndCriteria(runId, criteria);
	}

	/**
	 * Adds the run filter and the descending creationDate order to the builder it is given, so a
	 * limit set beforehand is kept.
	 */
	private List<Snapshot> getSnapshotsByRunIdAndCriteria(Long runId, SimpleCriteriaBuilder criteria) {
		criteria.add(Expression.forName(SnapshotMeta.run().id()).eq(runId));
		criteria.add(Expression.forName("creationDate").order(Order.DESCENDING));
		return snapshotRepository.findAll(criteria);
	}
}
