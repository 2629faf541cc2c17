/*
 * Repository contract for BonusStrategy entities keyed by Long, nothing added.
 */
package com.zallero.dorsadex.repository.rule;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BonusStrategy;

public interface IBonusStrategyRepository extends IGenericRepository<BonusStrategy, Long> {
}
