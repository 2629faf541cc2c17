/*
 * Repository contract for questions reached through a campaign, a HIT UUID or a run UUID. It also
 * offers the named data store queries in a question's content and an id-to-title map.
 */
package com.zallero.dorsadex.repository.question;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Question;
import java.util.Map;

public interface IQuestionRepository extends IGenericRepository<Question, Long> {

    Question getByCampaignId(Long campaignId);

    String getDataStoreNamedQueriesByEndpointTaskNativeId(String endpointTaskNativeId);

    String getDataStoreNamedQueriesByHitUUID(String hitUUID);

    Question getByHitUUID(String hitUUID);

    Question getByRunUUID(String runUUID);

    Map<Long, String> getQuestionTitleMap();
}
