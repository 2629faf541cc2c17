/*
 * Supplies the inherited data-service operations for run-task records through the run-task
 * repository. It passes records-processed statistics queries unchanged to the run statistics
 * repository.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.RunAwsHit;
import com.zallero.requester.service.DataService;
import com.zallero.requester.service.run.IRunTaskService;
import com.zallero.dorsadex.repository.run.IRunStatisticsRepository;
import com.zallero.dorsadex.repository.run.IRunTaskRepository;

import java.util.Map;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunTaskService extends DataService<RunAwsHit, Long> implements IRunTaskService {

    @Autowired
    private IRunTaskRepository repository;

    @Autowired
    private IRunStatisticsRepository runStatsRepository;

    /**
     * Hands the inherited base operations the run-task repository.
     */
    @Override
    protected IGenericRepository<RunAwsHit, Long> getRepository() {
        return repository;
    }

    @Override
    public Map<LocalDateTime, String> getRecordsProcessed(String startDate, String endDate, Long userId, SimpleCriteriaBuilder criteria, TimeZone timeZone) {
        // This method and the refresh variant take identical arguments and differ only in which
        // repository method they call.
        return runStatsRepository.getRecordsProcessed(startDate, endDate, userId, criteria, timeZone);
    }

    @Override
    public Map<LocalDateTime, String> refreshRecordsProcessed(String startDate, String endDate, Long userId, SimpleCriteriaBuilder criteria, TimeZone timeZone) {
        return runStatsRepository.refreshRecordsProcessed(startDate, endDate, userId, criteria, timeZone);
    }
}
