/*
 * Manages ScheduledUploadRequirement rows, treating the DELETED status as removal: every delete
 * overload ends in the repository's soft delete, and listings such as getAllIds,
 * findAllExcludeDeleted and the filtered queries add a status-not-DELETED restriction through
 * createCriteriaToExcludeDeleted, or drop such rows in memory. Status transitions go through
 * changeStatus and checkStatus, which load the row by id and ignore unknown ids. Filtered listings
 * also apply the filters assigned to the user, and run counts come from the run service.
 */
package com.zallero.requester.service.schedule.impl;

import com.zallero.account.model.Filter;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignDataSource;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.ScheduledUploadRequirementMeta;
import com.zallero.requester.model.enums.ScheduledUploadRequirementStatusEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.schedule.IScheduledUploadRequirementService;
import com.zallero.dorsadex.repository.schedule.IScheduledUploadRequirementRepository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of IScheduledUploadRequirementService that deletes
 * requirements softly.
 */
@Service
@Transactional
public class ScheduledUploadRequirementService extends BaseService<ScheduledUploadRequirement, Long> implements IScheduledUploadRequirementService {
	private static final Logger logger = LoggerFactory.getLogger(ScheduledUploadRequirementService.class);
	@Autowired
	private IScheduledUploadRequirementRepository scheduledUploadRequirementRepository;
	@Autowired
	private IRunService runService;
	/**
	 * Supplies the filters assigned to a user for getFilteredItems.
	 */
	@Autowired
	private IFilterService filterService;

	@Override
	@Transactional(readOnly = true)
	public List<Long> getAllIds() {
		// Returns ids only for rows whose status is not DELETED.
		return scheduledUploadRequirementRepository.getIds(createCriteriaToExcludeDeleted());
	}

	@Override
	@Transactional(readOnly = true)
	public List<ScheduledUploadRequirement> findByCampaignDataSource(CampaignDataSource cds) {
		// This query carries no status restriction, so deleted rows are dropped afterwards.
		List<ScheduledUploadRequirement> scheduledUploadRequirements = scheduledUploadRequirementRepository.findByProperty("campaignDataSource", cds);
		Iterator<ScheduledUploadRequirement> removeDeletedRequirementsIterator = scheduledUploadRequirements.iterator();
		while (removeDeletedRequirementsIterator.hasNext()) {
			ScheduledUploadRequirement requirement = removeDeletedRequirementsIterator.next();
			if (requirement.getStatus() == ScheduledUploadRequirementStatusEnum.DELETED) {
				// Removing through the iterator drops the element without breaking the ongoing
				// iteration.
				removeDeletedRequirementsIterator.remove();
			}
		}
		return scheduledUploadRequirements;
	}

	@Override
	@Transactional(readOnly = true)
	public ScheduledUploadRequirement getByMachineCampaignSchedule(MachineCampaignSchedule campaignSchedule, String... eagerAttributes) {
		// Unlike the id-based variant, no status restriction is added here.
		return scheduledUploadRequirementRepository.getEager("machineCampaignSchedule", campaignSchedule, eagerAttributes);
	}

	@Override
	@Transactional(readOnly = true)
	public ScheduledUploadRequirement getByMachineCampaignScheduleId(Long machineCampaignScheduleId) {
		// The null argument becomes a null varargs array, which the overload below checks before
		// adding eager attributes.
		return getByMachineCampaignScheduleId(machineCampaignScheduleId, null);
	}

	@Override
	@Transactional(readOnly = true)
	public ScheduledUploadRequirement getByMachineCampaignScheduleId(Long machineCampaignScheduleId, String... eagerAttributes) {
		SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
		// Restricts on the nested path to the schedule's id, as produced by
		// ScheduledUploadRequirementMeta.
		criteria.add(Expression.forName(ScheduledUploadRequirementMeta.machineCampaignSchedule().id()).eq(machineCampaignScheduleId));
		if (eagerAttributes != null) {
			criteria.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
		}
		List<ScheduledUploadRequirement> foundRequirements = scheduledUploadRequirementRepository.getByCriteria(criteria);
		// Several matches yield the first in repository order; no match yields null.
		if (!foundRequirements.isEmpty()) {
			return foundRequirements.get(0);
		} else {
			return null;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public int getFilteredRowCount(SimpleCriteriaBuilder criteriaBuilder, String userName, String timeZone, FilterTypeEnum... filterType) {
		// Adds the DELETED exclusion to a builder derived from criteriaBuilder, then lets the base
		// class count with the user name and time zone.
		SimpleCriteriaBuilder criteriaWithCheckForDeleted = createCriteriaToExcludeDeleted(criteriaBuilder);
		return super.getFilteredRowCount(criteriaWithCheckForDeleted, userName, timeZone, filterType);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ScheduledUploadRequirement> getFilteredItems(SimpleCriteriaBuilder criteriaBuilder, String userName, String timeZone, FilterTypeEnum... filterType) {
		// Restrictions go onto the clone rather than onto criteriaBuilder itself.
		SimpleCriteriaBuilder criteriaWithCheckForDeleted = criteriaBuilder.clone();
		criteriaWithCheckForDeleted.add(Expression.forName("status").ne(ScheduledUploadRequirementStatusEnum.DELETED));
		// Each filter assigned to the user for the given types adds its restrictions, interpreted
		// in timeZone, to the same builder before the single query runs.
		List<Filter> assignedFilters = filterService.getAssignedFiltersByUserName(userName, filterType);
		for (Filter filter : assignedFilters) {
			filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteriaWithCheckForDeleted, filter, timeZone);
		}
		return scheduledUploadRequirementRepository.getByCriteria(criteriaWithCheckForDeleted);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ScheduledUploadRequirement> findAllWithDependencies() {
		// The user association is fetched eagerly along with the non-deleted requirements.
		List<ScheduledUploadRequirement> requirements = findAllExcludeDeleted("user");
		for (ScheduledUploadRequirement scheduledUploadRequirement : requirements) {
			Campaign campaign = scheduledUploadRequirement.getCampaign();
			// A requirement without a campaign is returned with only the user loaded.
			if (campaign != null) {
				Set<CampaignMap> campaignMaps = campaign.getCampaignMaps();
				// Initializing the campaign maps and each map's campaign loads these lazy
				// associations while the transaction is open, so callers can read them afterwards.
				Hibernate.initialize(campaignMaps);
				for (CampaignMap campaignMap : campaignMaps) {
					Hibernate.initialize(campaignMap.getCampaign());
				}
			}
		}
		return requirements;
	}

	@Override
	@Transactional(readOnly = true)
	public List<ScheduledUploadRequirement> findAllExcludeDeleted(String... eagerAttributes) {
		SimpleCriteriaBuilder simpleCriteriaBuilder = createCriteriaToExcludeDeleted();
		// Calling with no arguments gives an empty array, so only the status restriction applies.
		simpleCriteriaBuilder.getEagerAttributes().addAll(Arrays.asList(eagerAttributes));
		return getRepository().getByCriteria(simpleCriteriaBuilder);
	}

	@Override
	@Transactional(readOnly = true)
	public long getNumberOfTriggeredRuns(Long scheduledUploadRequirementId) {
		return runService.countRunsForScheduledUploadRequirement(scheduledUploadRequirementId);
	}

	@Override
	public void setPaused(Long id) {
		changeStatus(id, ScheduledUploadRequirementStatusEnum.PAUSED);
	}

	@Override
	public boolean isPaused(Long id) {
		return checkStatus(id, ScheduledUploadRequirementStatusEnum.PAUSED);
	}

	@Override
	public void setPending(Long id) {
		changeStatus(id, ScheduledUploadRequirementStatusEnum.PENDING);
	}

	@Override
	public void setStarted(Long id) {
		changeStatus(id, ScheduledUploadRequirementStatusEnum.STARTED);
	}

	@Override
	public boolean isStarted(Long id) {
		return checkStatus(id, ScheduledUploadRequirementStatusEnum.STARTED);
	}

	@Override
	public boolean isPending(Long id) {
		return checkStatus(id, ScheduledUploadRequirementStatusEnum.PENDING);
	}

	@Override
	public void setEnded(Long id) {
		changeStatus(id, ScheduledUploadRequirementStatusEnum.ENDED);
	}

	@Override
	public boolean delete(Long id) {
		// Loads the entity because the soft delete takes an entity; the collection overload also
		// ends in delete(ScheduledUploadRequirement).
		ScheduledUploadRequirement requirement = getById(id);
		return delete(requirement);
	}

	@Override
	public boolean delete(Collection<ScheduledUploadRequirement> objects) {
		for (ScheduledUploadRequirement requirement : objects) {
			delete(requirement);
		}
		return true;
	}

	@Override
	public boolean delete(ScheduledUploadRequirement object) {
		// Always reports true; any failure can only surface as an exception from deleteSoftly.
		scheduledUploadRequirementRepository.deleteSoftly(object);
		return true;
	}

	@Override
	protected IGenericRepository<ScheduledUploadRequirement, Long> getRepository() {
		return scheduledUploadRequirementRepository;
	}

	@Override
	public List<ScheduledUploadRequirement> findByCampaign(Campaign campaign) {
		// No status restriction is added here, unlike findByCampaignDataSource.
		return scheduledUploadRequirementRepository.findByProperty("campaign", campaign);
	}

	@Override
	public void changeFailureMarker(Long scheduleRequirementId, boolean failed) {
		// A null id makes the call a no-op.
		if (null != scheduleRequirementId) {
			ScheduledUploadRequirement req = getById(scheduleRequirementId);
			// The row is saved and logged only when the flag actually changes: passing true for a
			// row already marked failed writes nothing.
			if (req.isFailed() != failed) {
				logger.debug("Changed schedule {} failure marker to {}", req.getId(), failed);
				req.setFailed(failed);
				save(req);
			}
		}
	}

	protected SimpleCriteriaBuilder createCriteriaToExcludeDeleted(SimpleCriteriaBuilder baseCriteria) {
		SimpleCriteriaBuilder criteriaWithoutDeleted = null;
		// A null base starts an empty builder; otherwise the clone keeps baseCriteria free of the
		// added status restriction.
		if (baseCriteria == null) {
			criteriaWithoutDeleted = SimpleCriteriaBuilder.getInstance();
		} else {
			criteriaWithoutDeleted = baseCriteria.clone();
		}
		// Matches rows whose status is anything other than DELETED, for example PAUSED, PENDING,
		// STARTED or ENDED.
		criteriaWithoutDeleted.add(Expression.forName("status").ne(ScheduledUploadRequirementStatusEnum.DELETED));
		return criteriaWithoutDeleted;
	}

	protected SimpleCriteriaBuilder createCriteriaToExcludeDeleted() {
		return createCriteriaToExcludeDeleted(null);
	}

	/**
	 * Loads the row, sets the new status and writes it with save; an id with no row leaves
	 * everything unchanged, so setPaused on an unknown id does nothing.
	 */
	protected void changeStatus(Long id, ScheduledUploadRequirementStatusEnum newStatus) {
		ScheduledUploadRequirement requirement = scheduledUploadRequirementRepository.getById(id);
		if (requirement != null) {
			requirement.setStatus(newStatus);
			save(requirement);
		}
	}

	/**
	 * Compares by enum identity and returns false for an id with no row, the same answer as for a
	 * row in another status.
	 */
	protected boolean checkStatus(Long id, ScheduledUploadRequirementStatusEnum statusToCompare) {
		ScheduledUploadRequirement requirement = scheduledUploadRequirementRepository.getById(id);
		if (requirement != null) {
			return requirement.getStatus() == statusToCompare;
		} else {
			return false;
		}
	}
}
