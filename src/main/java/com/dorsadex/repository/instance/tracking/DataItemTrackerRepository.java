/*
 * Registers the generic repository for DataItemTracker entities with Long ids as a Spring bean.
 */
package com.dorsadex.repository.instance.tracking;

import com.dorsadex.model.instance.tracking.DataItemTracker;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class DataItemTrackerRepository extends GenericRepository<DataItemTracker, Long> {
}
