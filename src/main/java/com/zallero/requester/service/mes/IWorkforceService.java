/*
 * Service contract for Workforce entities with Long ids, extending IBaseService with lookups for
 * the default and moderation workforces and by uuid or run id, checks of business rule use, and
 * the building of TaskSubmissionConfiguration objects together with a platform account id.
 */
package com.zallero.requester.service.mes;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.service.IBaseService;
import com.zallero.requester.service.mes.impl.TaskSubmissionConfiguration;
import com.zallero.dorsadex.model.mes.Workforce;

import java.util.List;
import java.util.Map;

public interface IWorkforceService extends IBaseService<Workforce, Long>
{

	Workforce getDefaultConfig();

	Workforce getDefaultModerationWorkforce();

	/**
	 * Both varargs lookups take any number of ids and answer with a map from Long to a list of
	 * strings.
	 */
	Map<Long, List<String>> getLicenseUUIDsForRuns(Long... ids);

	Map<Long, List<String>> getDriverIdsForRuns(Long... ids);

	Workforce getByUuid(String workforceUuid);

	Workforce getByRunId(Long id);

	boolean isRuleUsedInWorkforce(BusinessRule businessRule);

	List<Workforce> getDistributableWorkforces(boolean s3Enabled);

	Workforce getCompositeStepWorkforce(RunDescription runDescription, String privateKey);

	SimpleCriteriaBuilder changeCrowdCriteriaToWorkforceCriteria(SimpleCriteriaBuilder criteria);

	/**
	 * This overload and the next build the same configuration type, one from a workforce uuid and
	 * one from a numeric workforce id.
	 */
	TaskSubmissionConfiguration getSubmissionConfiguration(String workforceUuid, String platformAccountId);

	TaskSubmissionConfiguration getSubmissionConfiguration(Long workforceId, String platformAccountId);

	/**
	 * Takes an already selected configuration and a platform account id and returns a
	 * configuration.
	 */
	TaskSubmissionConfiguration initializeSubmissionConfigIfCreatedWithoutCampaign(TaskSubmissionConfiguration selectedCrowdConfig, String platformAccountId);

	void updateRootHumanStepDescription(RunDescription runDescription, Campaign campaign, TaskSubmissionConfiguration crowdSubmissionConfiguration);

	boolean switchToDefaultWorkforceIfRequired(Iterable<StepDescription> steps);
}
