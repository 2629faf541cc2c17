/*
 * Serves campaign data sources with soft deletion. The delete methods mark records through
 * deleteSoftly instead of removing them. Listing, counting and lookup by id leave out records
 * flagged deleted. save assigns a generated UUID when none is set, and getByUUID finds a record by
 * that uuid with no deleted filter.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.CampaignDataSource;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignDataSourceService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.campaign.ICampaignDataSourceRepository;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CampaignDataSourceService extends BaseService<CampaignDataSource, Long> implements ICampaignDataSourceService {
	
	private static final Logger logger = LoggerFactory.getLogger(CampaignDataSourceService.class);
	
	@Autowired
	private ICampaignDataSourceRepository campaignDataSourceRepository;
	
	@Override
	@Transactional(readOnly = true)
	public CampaignDataSource getByUUID(String dataSourceUUID) {
		return campaignDataSourceRepository.getByProperty("uuid", dataSourceUUID);
	}
	
	@Override
	public CampaignDataSource save(CampaignDataSource campaignDataSource) {
		logger.debug("Saving Data Source...");
		// A null, empty or whitespace-only uuid is replaced, while an existing uuid is kept.
		if (StringUtils.isBlank(campaignDataSource.getUuid())) {
			campaignDataSource.setUuid(UUIDUtils.generateUUID());
		}
		return super.save(campaignDataSource);
	}
	
	@Override
	@Transactional(readOnly = true)
	public int getRowCount(SimpleCriteriaBuilder criteria) {
		// The deleted=false condition is added to the builder returned by clone(), not to the
		// caller's criteria object.
		SimpleCriteriaBuilder criteriaWithoutDeleted = createCriteriaToExcludeDeleted(criteria);
		return super.getRowCount(criteriaWithoutDeleted);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<CampaignDataSource> getItems(SimpleCriteriaBuilder criteria) {
		SimpleCriteriaBuilder criteriaWithoutDeleted = createCriteriaToExcludeDeleted(criteria);
		return super.getItems(criteriaWithoutDeleted);
	}
	
	@Override
	public CampaignDataSource getById(Long id) {
		CampaignDataSource campaignDataSource = getRepository().getById(id);
		// A record marked deleted is reported as null, the same as a missing one.
		if (campaignDataSource.isDeleted()) {
			return null;
		} else {
			return campaignDataSource;
		}
	}
	
	@Override
	public IGenericRepository<CampaignDataSource, Long> getRepository() {
		return (IGenericRepository<CampaignDataSource, Long>) campaignDataSourceRepository;
	}
	
	@Override
	public boolean delete(Long id) {
		// The lookup goes through getById, which yields null for a record already marked deleted.
		CampaignDataSource campaignDataSource = getById(id);
		return delete(campaignDataSource);
	}
	
	@Override
	public boolean delete(CampaignDataSource object) {
		// Returns true without checking any result from deleteSoftly.
		campaignDataSourceRepository.deleteSoftly(object);
		return true;
	}
	
	@Override
	public boolean delete(Collection<CampaignDataSource> objects) {
		// Records are soft-deleted one at a time, and the method returns true.
		for (CampaignDataSource campaignDataSource : objects) {
			delete(campaignDataSource);
		}
		return true;
	}
	
	protected SimpleCriteriaBuilder createCriteriaToExcludeDeleted(SimpleCriteriaBuilder baseCriteria) {
		SimpleCriteriaBuilder criteriaWithoutDeleted = null;
		// With no base criteria, a fresh builder is used, so the no-argument form matches every
		// record not flagged deleted.
		if (baseCriteria == null) {
			criteriaWithoutDeleted = SimpleCriteriaBuilder.getInstance();
		} else {
			criteriaWithoutDeleted = baseCriteria.clone();
		}
		criteriaWithoutDeleted.add(SimpleCriteriaBuilder.Expression.forName("deleted").eq(false));
		return criteriaWithoutDeleted;
	}
	
	protected SimpleCriteriaBuilder createCriteriaToExcludeDeleted() {
		return createCriteriaToExcludeDeleted(null);
	}
	
}
