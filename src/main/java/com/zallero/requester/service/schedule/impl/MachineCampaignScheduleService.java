/*
 * Delegates MachineCampaignSchedule persistence to its repository and builds the criteria for the
 * two schedule listings. getActualLegacy and getCronSchedulers share one criteria builder that
 * keeps undeleted schedules whose last schedule point is still ahead or unset, and splits them by
 * whether a cron expression is present. isActive reuses getById and treats a missing row like a
 * deleted one.
 */
package com.zallero.requester.service.schedule.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.service.schedule.IMachineCampaignScheduleService;
import com.zallero.dorsadex.repository.schedule.IMachineCampaignScheduleRepository;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MachineCampaignScheduleService implements IMachineCampaignScheduleService {
	
	@Autowired
	private IMachineCampaignScheduleRepository machineCampaignScheduleRepository;
	
	@Override
	public MachineCampaignSchedule delete(Long id) {
		return machineCampaignScheduleRepository.delete(id);
	}

	@Override
	public MachineCampaignSchedule merge(MachineCampaignSchedule machineCampaignSchedule) {
		return machineCampaignScheduleRepository.merge(machineCampaignSchedule);
	}

	@Override
	public void save(MachineCampaignSchedule machineCampaignSchedule) {
		// Uses saveOrUpdate, so both new and already persisted schedules go through this one
		// method.
		machineCampaignScheduleRepository.saveOrUpdate(machineCampaignSchedule);
	}

	@Override
	public MachineCampaignSchedule getById(Long id) {
		return machineCampaignScheduleRepository.getById(id);
	}

	@Deprecated
	@Override
	public List<MachineCampaignSchedule> getActualLegacy() {
		// Selects the schedules that have no cron expression.
		return machineCampaignScheduleRepository.findAll(getSchedulersSeacrCriteria(false));
	}
	
	@Override
	public List<MachineCampaignSchedule> getCronSchedulers() {
		return machineCampaignScheduleRepository.findAll(getSchedulersSeacrCriteria(true));
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isActive(Long id) {
		MachineCampaignSchedule machineCampaignSchedule = this.getById(id);
		// Returns false both when no row has this id and when the row is marked deleted.
		return machineCampaignSchedule != null && machineCampaignSchedule.isDeleted() == false;
	}

	private SimpleCriteriaBuilder getSchedulersSeacrCriteria(boolean isCron) {
		SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
		String expressionName = "schedule.lastSchedulePoint";
		String cronExpressionProp = "schedule.cronExpression";
		// Either condition admits a schedule: a lastSchedulePoint at or after now, or no
		// lastSchedulePoint at all; a schedule whose last point was yesterday is left out.
		List<Expression> expressions = Lists.newArrayList(
			Expression.forName(expressionName).ge(new Date()),
			Expression.forName(expressionName).isNull()
		);
		
		builder.add(Expression.forName("deleted").eq(false));
		builder.add(
			isCron 
				? Expression.forName(cronExpressionProp).isNotNull()
				: Expression.forName(cronExpressionProp).isNull());
		// The two expressions are grouped as a disjunction under the lastSchedulePoint key, while
		// the deleted and cron restrictions added above apply to every result.
		builder.setDisjunctions(expressionName, expressions);
		
		return builder;
	}

	@Override
	public List<MachineCampaignSchedule> findByCampaignId(Long campaignId) {
		return machineCampaignScheduleRepository.findByProperty("campaignId", campaignId);
	}


}
