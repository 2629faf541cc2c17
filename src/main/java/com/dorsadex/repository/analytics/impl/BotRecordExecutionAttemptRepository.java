/*
 * Registers the generic repository for BotRecordExecutionAttempt with Long ids as a Spring bean,
 * and exposes it through IBotRecordExecutionAttemptRepository.
 */
package com.dorsadex.repository.analytics.impl;

import com.dorsadex.model.analytics.BotRecordExecutionAttempt;
import com.dorsadex.repository.analytics.IBotRecordExecutionAttemptRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class BotRecordExecutionAttemptRepository extends GenericRepository<BotRecordExecutionAttempt, Long> implements IBotRecordExecutionAttemptRepository {
}
