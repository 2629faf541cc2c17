/*
 * Declares the repository type for BotRecordExecutionAttempt entities with Long ids, adding no
 * methods.
 */
package com.dorsadex.repository.analytics;

import com.dorsadex.model.analytics.BotRecordExecutionAttempt;
import com.zallero.repository.IGenericRepository;

public interface IBotRecordExecutionAttemptRepository extends IGenericRepository<BotRecordExecutionAttempt, Long> {
}
