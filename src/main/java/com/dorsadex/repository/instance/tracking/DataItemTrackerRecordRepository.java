/*
 * Registers the generic repository for DataItemTrackerRecord entities with Long ids as a Spring
 * bean.
 */
package com.dorsadex.repository.instance.tracking;

import com.dorsadex.model.instance.tracking.DataItemTrackerRecord;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class DataItemTrackerRecordRepository extends GenericRepository<DataItemTrackerRecord, Long> {
}
