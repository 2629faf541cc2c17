package com.zallero.dorsadex.repository.mes;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.repository.IGenericRepository;

import java.util.Date;
import java.util.List;

/**
 * Crowd queries: task counts per crowd, licensed workers and crowds by agreement.
 */
public interface ICrowdRepository extends IGenericRepository<Crowd, Long> {

    /**
     * Number of tasks sent to the crowd since the date; the run UUID and campaign id, when given,
     * narrow the count to the run and to the campaign.
     */
    int getTasksCountForCrowd(Long crowdId, Date startDate, String runUuid, Long campaignId);

    /**
     * Native ids of the workers holding the license of the crowd with the name.
     */
    List<String> getNativeWorkerIdListrForCrowd(String crowdName);

    /**
     * Native ids of the workers holding the license of any of the crowds with the names.
     */
    List<String> getNativeWorkerIdsForCrowds(List<String> crowdNames);

    /**
     * Crowds of the agreement, ordered by id.
     */
    List<Crowd> getCrowdsByAgreementId(Long agreementId);
}
