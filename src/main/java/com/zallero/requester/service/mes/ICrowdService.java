/*
 * Service contract for Crowd entities with Long ids, extending IBaseService with queries for
 * crowds carrying qualification requirements, task counts, native worker id lists, crowds of an
 * agreement, and the License set derived from crowd prices.
 */
package com.zallero.requester.service.mes;

import com.zallero.account.model.License;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.IBaseService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ICrowdService extends IBaseService<Crowd, Long>
{
	List<Crowd> getCrowdsWithQualificationsRequirements();

	List<Crowd> getCrowdsWithQualificationsRequirements(SimpleCriteriaBuilder criteria);

	int getTasksCountForCrowd(Long crowdId, Date submissionDate, String workerId, Long runId);

	List<String> getNativeWorkerIdListrForCrowd(String driverId);

	List<String> getNativeWorkerIdsForCrowds(List<String> crowdUuids);

	List<Crowd> getCrowdsByAgreementId(Long agreementId);

	Set<License> getPricedCrowdLicenses(Iterable<CrowdPrice> pricesWithNullCrowds);
}
