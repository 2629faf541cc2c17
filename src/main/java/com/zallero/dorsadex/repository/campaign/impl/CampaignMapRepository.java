/*
 * Looks up campaign map steps: whether a single step is stateless, and which undeleted child steps
 * of a parent carry a flag inside their business rule content. The flag is escaped for LIKE before
 * the query runs, so it matches only as a literal substring, with results ordered by step index
 * and then id.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.dorsadex.repository.campaign.ICampaignMapRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CampaignMap;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CampaignMapRepository extends GenericRepository<CampaignMap, Long> implements ICampaignMapRepository {

    /**
     * The '!' declared as the escape character here must stay the same as the one containsPattern
     * inserts.
     */
    private static final String JOIN_STEPS = "from CampaignMap m join m.businessRule r"
            + " where m.parent.id = :parentId and m.deleted = false and r.content like :flag escape '!'";

    @Override
    @Transactional(readOnly = true)
    public boolean isStateless(long campaignMapId) {
        return getById(campaignMapId).isStreamedOrSubEnd();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CampaignMap> findJoinSteps(long parentCampaignId, String joinFlag) {
        return getSession().createQuery("select m " + JOIN_STEPS + " order by m.stepIndex, m.id", CampaignMap.class)
                .setParameter("parentId", parentCampaignId)
                .setParameter("flag", containsPattern(joinFlag))
                .list();
    }

    private static String containsPattern(String text) {
        // '!' must be doubled first, or the escapes added for '%' and '_' would themselves be
        // doubled again. For example 'a_b' becomes '%a!_b%'.
        return "%" + text.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }
}
