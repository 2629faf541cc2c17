/*
 * Looks up a run's per-worker statistics rows for one worker or for several, and backs the
 * inherited base service with the same repository.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RunWorkerStatistics;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.run.IRunWorkerStatisticsService;
import com.zallero.dorsadex.repository.run.IRunWorkerStatisticsRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RunWorkerStatisticsService extends BaseService<RunWorkerStatistics, Long> implements IRunWorkerStatisticsService {
    @Autowired
    private IRunWorkerStatisticsRepository runWorkerStatisticsRepository;
    
    @Override
    public RunWorkerStatistics getByRunAndWorker(Long runId, String nativeWorkerId) {
        return runWorkerStatisticsRepository.getByRunAndWorker(runId, nativeWorkerId);
    }

    @Override
    public List<RunWorkerStatistics> findByRunAndWorkers(Long runId, String... nativeWorkerIds) {
        // Null or empty varargs return a new empty list without a repository call. For example,
        // calling with a run id and no worker ids yields [].
        if (nativeWorkerIds != null && nativeWorkerIds.length > 0) {
            return runWorkerStatisticsRepository.getByRunAndWorkers(runId, nativeWorkerIds);
        }
        return new ArrayList<RunWorkerStatistics>();
    }
    
    @Override
    protected IGenericRepository<RunWorkerStatistics, Long> getRepository() {
        return runWorkerStatisticsRepository;
    }
}
