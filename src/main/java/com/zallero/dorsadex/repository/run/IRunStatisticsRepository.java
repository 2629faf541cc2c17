/*
 * Contract for statistics over run hits (AwsHit), computed either for a SimpleCriteriaBuilder
 * filter or for explicit run ids or uuids. Several lookups come as overload pairs: run-id
 * arguments give maps keyed by Long, and run-uuid arguments give maps keyed by String. The
 * records-processed lookups take start and end dates as strings, a user id, a filter and a time
 * zone, and return values keyed by joda LocalDateTime.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.model.AwsHit;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;
import org.joda.time.LocalDateTime;

public interface IRunStatisticsRepository extends IGenericRepository<AwsHit, Long> {

    Map<LocalDateTime, String> getRecordsProcessed(String startDate, String endDate, Long userId, SimpleCriteriaBuilder criteria, TimeZone timeZone);

    Map<LocalDateTime, String> refreshRecordsProcessed(String startDate, String endDate, Long userId, SimpleCriteriaBuilder criteria, TimeZone timeZone);

    RunStatisticDTO getRunStats(SimpleCriteriaBuilder criteria);

    Double getCompletedSubmissionRatio(SimpleCriteriaBuilder criteria);

    /**
     * The boxed overload takes nullable Boolean flags and a filter, while the primitive overload
     * below takes fixed flags, a single flag and explicit run uuids.
     */
    Long getRunRecordsCount(Boolean processed, Boolean gold, SimpleCriteriaBuilder criteria);

    Long getRunRecordsCount(boolean processed, boolean gold, boolean single, String... runUUIDs);

    Long getAggregatedTotalRecordsCount(String... runUUIDs);

    Long getTotalRecordsCount(SimpleCriteriaBuilder criteria);

    Map<String, Long> getMultipleTotalRecordsCount(String... runUUIDs);

    Map<Long, Long> getProcessedAssignmentCount(boolean answered, Long... runIds);

    Map<String, Long> getProcessedAssignmentCount(boolean answered, String... runUUIDs);

    Map<Long, Long> getTotalAssignmentCount(Long... runIds);

    Map<String, Long> getTotalAssignmentCount(String... runUUIDs);

    Map<Long, Long> getMultipleTaskProcessedRecordsCountByIds(Collection<Long> runIds);

    Map<Long, RunStatisticDTO> getMultipleRunStats(Long... runIds);

    Map<String, RunStatisticDTO> getMultipleRunStats(String... runUUIDs);

    Map<String, Long> getMultipleRunReturnedRecords(SimpleCriteriaBuilder criteria);

    Long getRunReturnedRecords(SimpleCriteriaBuilder criteria);

    long getPreviousSubmissionReturnPercentage(Long excludedEventId, SimpleCriteriaBuilder criteria);
}
