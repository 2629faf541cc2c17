/*
 * Manages crowd records over a Spring-managed repository inside transactions. Deletion is soft and
 * is refused while any workforce data still points at the crowd. The two list queries load each
 * crowd's lazy qualification requirements, and those of its optional preset, before the read-only
 * transaction ends, so callers can read them afterwards. The other lookups pass straight to the
 * repository, except the license query, which fetches each priced crowd by id.
 */
package com.zallero.requester.service.mes.impl;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.mes.ICrowdService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.repository.mes.ICrowdRepository;
import com.zallero.dorsadex.repository.mes.IWorkforceDataRepository;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CrowdService extends BaseService<Crowd, Long>
		implements ICrowdService {

	@Autowired
	private ICrowdRepository repository;

	@Autowired
	private IWorkforceDataRepository workforceDataRepository;

	@Override
	public boolean delete(Long crowdId) {
		// A count above zero means workforce data still refers to this crowd, so the method
		// returns false and leaves the crowd untouched.
		long dependentCount = workforceDataRepository.countByProperty("crowd.id", crowdId);
		if (dependentCount > 0) {
			return false;
		}
		Crowd crowd = getById(crowdId);
		// The row is kept and only flagged, so the unfiltered
		// getCrowdsWithQualificationsRequirements(), which selects deleted = false, stops
		// returning it.
		crowd.setDeleted(true);
		save(crowd);
		return true;
	}

	@Override
	protected IGenericRepository<Crowd, Long> getRepository() {
		// Handing the crowd repository to BaseService here is what lets the inherited getById and
		// save used in this class work.
		return (IGenericRepository) repository;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Crowd> getCrowdsWithQualificationsRequirements() {
		List<Crowd> availableCrowds = repository.findByProperty("deleted", Boolean.FALSE);

		for (Crowd availableCrowd : availableCrowds) {
			// Initializing while the transaction is still open loads the lazy collection now; the
			// preset is optional, hence the null check before touching its requirements.
			Hibernate.initialize(availableCrowd.getQualificationRequirements());
			if (availableCrowd.getQualificationPreset() != null) {
				Hibernate.initialize(availableCrowd.getQualificationPreset().getQualificationRequirements());
			}
		}
		return availableCrowds;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Crowd> getCrowdsWithQualificationsRequirements(SimpleCriteriaBuilder criteriaBuilder) {
		// Unlike the no-argument overload, no deleted filter is added here, so the result holds
		// whatever the given criteria select.
		List<Crowd> availableCrowds = repository.findAll(criteriaBuilder);

		for (Crowd availableCrowd : availableCrowds) {
			Hibernate.initialize(availableCrowd.getQualificationRequirements());
			if (availableCrowd.getQualificationPreset() != null) {
				Hibernate.initialize(availableCrowd.getQualificationPreset().getQualificationRequirements());
			}
		}
		return availableCrowds;
	}

	@Override
	@Transactional(readOnly = true)
	public int getTasksCountForCrowd(Long crowdId, Date startDate, String runUuid, Long campaignId) {
		return repository.getTasksCountForCrowd(crowdId, startDate, runUuid, campaignId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<String> getNativeWorkerIdListrForCrowd(String crowdName) {
		return repository.getNativeWorkerIdListrForCrowd(crowdName);
	}

	@Override
	@Transactional(readOnly = true)
	public List<String> getNativeWorkerIdsForCrowds(List<String> crowdsNames) {
		return repository.getNativeWorkerIdsForCrowds(crowdsNames);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Crowd> getCrowdsByAgreementId(Long agreementId) {
		return repository.getCrowdsByAgreementId(agreementId);
	}

	@Override
	@Transactional(readOnly = true)
	public Set<License> getPricedCrowdLicenses(Iterable<CrowdPrice> crowdPrices) {
		Set<License> res = new HashSet<>();

		// Each price costs one getById lookup, and the HashSet merges repeats: two prices for
		// crowds sharing one license give one entry.
		for (CrowdPrice crowdPrice : crowdPrices) {
			Long crowdId = crowdPrice.getCrowdId();
			Crowd crowd = getById(crowdId);
			License license = crowd.getLicense();
			res.add(license);
		}

		return res;
	}

}
