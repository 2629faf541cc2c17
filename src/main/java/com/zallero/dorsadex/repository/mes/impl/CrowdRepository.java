/*
 * Hibernate queries over crowds: counting the endpoint tasks a crowd received, listing the native
 * worker ids licensed through named crowds, and listing the crowds of an agreement. Optional
 * filters that are null are left out of both the HQL text and the bound parameters. Null or empty
 * name input returns a fresh empty list without touching the session.
 */
package com.zallero.dorsadex.repository.mes.impl;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.mes.ICrowdRepository;
import com.zallero.repository.GenericRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CrowdRepository extends GenericRepository<Crowd, Long> implements ICrowdRepository {

    @Override
    @Transactional(readOnly = true)
    public int getTasksCountForCrowd(Long crowdId, Date startDate, String runUuid, Long campaignId) {
        // The inner join on run drops tasks that have no run, so such tasks are never counted.
        StringBuilder hql = new StringBuilder("select count(t.id) from EndpointTask t join t.run r where t.crowd.id = :crowdId");
        if (startDate != null) {
            hql.append(" and t.creationTime >= :startDate");
        }
        if (runUuid != null) {
            hql.append(" and r.uuid = :runUuid");
        }
        if (campaignId != null) {
            hql.append(" and r.campaign.id = :campaignId");
        }
        // Each optional parameter is bound only when its clause was appended above, because
        // Hibernate rejects binding a name that the HQL does not contain.
        Query<Long> query = getSession().createQuery(hql.toString(), Long.class).setParameter("crowdId", crowdId);
        if (startDate != null) {
            query.setParameter("startDate", startDate);
        }
        if (runUuid != null) {
            query.setParameter("runUuid", runUuid);
        }
        if (campaignId != null) {
            query.setParameter("campaignId", campaignId);
        }
        Long count = query.uniqueResult();
        // A count query returns a single row, so null is only a safety net and maps to 0.
        return count == null ? 0 : count.intValue();
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getNativeWorkerIdListrForCrowd(String crowdName) {
        if (crowdName == null) {
            return new ArrayList<>();
        }
        return getNativeWorkerIdsForCrowds(Collections.singletonList(crowdName));
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getNativeWorkerIdsForCrowds(List<String> crowdNames) {
        // Returning early avoids issuing an empty in () list, which many databases reject.
        if (crowdNames == null || crowdNames.isEmpty()) {
            return new ArrayList<>();
        }
        // Crowds and worker licenses are matched by equal license ids in a theta join rather than
        // through a mapped association. Deleted crowds and workers without a native id are
        // skipped, and distinct with order by gives each id once, sorted.
        return getSession().createQuery("select distinct w.nativeWorkerId from WorkerLicense wl join wl.worker w,"
                + " Crowd c where wl.license.id = c.license.id and c.name in (:names) and c.deleted = false"
                + " and w.nativeWorkerId is not null order by w.nativeWorkerId", String.class)
                .setParameterList("names", crowdNames)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Crowd> getCrowdsByAgreementId(Long agreementId) {
        // A null agreement id is bound as null, and SQL's = null matches no row, so the list is
        // then empty.
        return getSession().createQuery("from Crowd c where c.agreementId = :agreementId order by c.id", Crowd.class)
                .setParameter("agreementId", agreementId)
                .list();
    }
}
