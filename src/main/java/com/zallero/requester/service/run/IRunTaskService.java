/*
 * Data-service contract for RunAwsHit records that reports processed-record progress as a map from
 * LocalDateTime to a String value, scoped by root-run root UUID, run root UUID and run id. Both
 * methods take the same arguments, and the TimeZone argument is the only thing tying the zone-less
 * LocalDateTime keys to a user.
 */
package com.zallero.requester.service.run;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.RunAwsHit;
import com.zallero.requester.service.IDataService;

import java.util.Map;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;

public interface IRunTaskService extends IDataService<RunAwsHit> {

    Map<LocalDateTime, String> getRecordsProcessed(String rootRunRootUUID, String runRootUUID, Long runId,
			SimpleCriteriaBuilder createBuilder, TimeZone userTimeZone);

    Map<LocalDateTime, String> refreshRecordsProcessed(String rootRunRootUUID, String runRootUUID, Long runId,
			SimpleCriteriaBuilder createBuilder, TimeZone userTimeZone);

}
