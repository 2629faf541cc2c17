/*
 * Looks up, activates and deactivates licenses, with active status held in the activeInd property
 * that several queries filter on. Generic save and load come from BaseService through
 * getRepository. Deactivation checks workforce data first, so a license still referenced there
 * stays active.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.dorsadex.repository.account.ILicenseRepository;
import com.zallero.dorsadex.repository.mes.IWorkforceDataRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LicenseService extends BaseService<License, Long> implements ILicenseService {

	private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

	@Autowired
	private ILicenseRepository repository;

	@Autowired
	private IWorkforceDataRepository workforceDataRepository;


	@Override
	@Transactional(readOnly = true)
	public License getByUUID(String licenseUUID, boolean skipValidation) {

		License license = null;

		// With skipValidation, the license is returned whatever its active state. Otherwise only
		// an active match counts: the first match is taken, and a miss is logged and returns null.
		if (skipValidation) {

			license = this.repository.getByProperty("uuid", licenseUUID);

		} else {

			Map<String, Object> map = new HashMap<>();

			map.put("uuid", licenseUUID);

			map.put("activeInd", Boolean.TRUE);

			List<License> list = this.repository.findByProperties(map);

			if (!list.isEmpty()) {

				license = list.get(0);

			} else {

				logger.warn("Failed to find active license by uuid #{}", licenseUUID);

			}

		}

		return license;

	}

	@Override
	@Transactional(readOnly = true)
	public License getByUUID(String licenseUUID) {

		// Callers that pass no flag get the active-only lookup.
		return getByUUID(licenseUUID, false);

	}

	@Override
	public boolean disable(License license) {

		long count = workforceDataRepository.countByProperty("crowd.license", license);

		// Deactivates only when no workforce data references the license; otherwise the license is
		// left unchanged and false is returned.
		boolean result = (count == 0);

		if (result) {

			license.setActiveInd(false);

			this.save(license);

		}

		return result;

	}

	@Override
	public void enable(Long licenseId) {
		License license = getById(licenseId);
		license.setActiveInd(true);
		this.save(license);
	}

	@Override
	@Transactional(readOnly = true)
	public List<License> getActive() {
		return repository.findByProperty("activeInd", Boolean.TRUE);
	}

	@Override
	@Transactional(readOnly = true)
	public List<License> findActiveByAccessKey(String accessKey) {

		Map<String, Object> props = new HashMap<>();

		// Matches on the nested endpointConfig access key and requires the license to be active,
		// so all active licenses sharing one key are returned.
		props.put("endpointConfig.accessKey", accessKey);

		props.put("activeInd", true);

		return repository.findByProperties(props);

	}
	
	@Override
	protected IGenericRepository<License, Long> getRepository() {
		return repository;
	}

}
