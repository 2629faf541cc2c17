/*
 * Lists the stream descriptions whose object UUID belongs to a run in one of the active statuses,
 * highest priority first.
 */
package com.zallero.dorsadex.repository.run.impl;

import com.zallero.dorsadex.repository.run.IStreamDescriptionRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.enums.RunStatusEnum;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class StreamDescriptionRepository extends GenericRepository<StreamDescription, Long> implements IStreamDescriptionRepository {

    @Override
    public List<StreamDescription> getActiveRunStreams() {
        // Streams are matched to runs through objectUUID equal to the run's uuid; id breaks ties
        // among equal priorities so the order is stable.
        return getSession().createQuery("from StreamDescription s where s.objectUUID in"
                + " (select r.uuid from Run r where r.status in (:active)) order by s.priority desc, s.id",
                StreamDescription.class)
                .setParameterList("active", RunStatusEnum.ACTIVE_STATUSES)
                .list();
    }
}
