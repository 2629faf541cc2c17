/*
 * Repository contract for StreamDescription entities, adding a query for the streams of active
 * runs.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.StreamDescription;
import java.util.List;

public interface IStreamDescriptionRepository extends IGenericRepository<StreamDescription, Long> {

    List<StreamDescription> getActiveRunStreams();
}
