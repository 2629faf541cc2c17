/*
 * Persists bot record execution attempts through the repository that getRepository hands to
 * BaseService. registerExecutionAttempt takes the hit id and dates from the context and checks the
 * reloadable configuration switch for failed or released attempts. Only when that switch is on
 * does it merge a new attempt and return the id. loadAttemptsByHitId queries attempts by the
 * "hitId" property.
 */
package com.dorsadex.service.analytics.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.dorsadex.model.analytics.BotRecordExecutionAttempt;
import com.dorsadex.repository.analytics.IBotRecordExecutionAttemptRepository;
import com.dorsadex.service.analytics.IBotRecordExecutionAttemptService;
import com.dorsadex.service.configuration.ReloadableConfiguration;
import com.dorsadex.service.machine.BotRecordExecutionContext;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BotRecordExecutionAttemptService extends BaseService<BotRecordExecutionAttempt, Long> implements IBotRecordExecutionAttemptService {
    private static final Logger logger = LoggerFactory.getLogger(BotRecordExecutionAttemptService.class);

    @Autowired
    private IBotRecordExecutionAttemptRepository attemptRepository;
    @Autowired
    private ReloadableConfiguration config;

    @Override
    @Transactional
    public Optional<Long> registerExecutionAttempt(BotRecordExecutionContext context, boolean failed) {
        long hitId = context.getOriginalHitId();
        Date start = context.getStartDate();
        // A missing end date becomes the current time; this is computed before the configuration
        // checks.
        Date end = Optional.ofNullable(context.getEndDate()).orElse(new Date());
        // The failed flag decides which switch applies. When that switch is off, nothing is stored
        // and an empty Optional is returned, for example for a failed attempt while failed
        // tracking is disabled.
        if (failed && !config.isFailedAttemptsTracked()) {
            logger.trace("Failed executions tracking is disabled");
            return Optional.empty();
        }
        if (!failed && !config.isReleasedAttemptsTracked()) {
            logger.trace("Released execution tracking is disabled");
            return Optional.empty();
        }
        BotRecordExecutionAttempt attempt = new BotRecordExecutionAttempt(hitId, failed, start, end);
        // The id is read from the instance that merge returns rather than from the object passed
        // in.
        attempt = attemptRepository.merge(attempt);
        logger.debug("Record {} execution attempt was registered (failed={})", hitId, failed);
        return Optional.of(attempt.getId());
    }

    @Override
    @Transactional
    public List<BotRecordExecutionAttempt> loadAttemptsByHitId(long hitId) {
        return attemptRepository.findByProperty("hitId", hitId);
    }

    @Override
    protected IGenericRepository<BotRecordExecutionAttempt, Long> getRepository() {
        return attemptRepository;
    }
}
