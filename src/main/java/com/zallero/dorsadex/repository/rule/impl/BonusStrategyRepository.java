/*
 * Spring repository bean for BonusStrategy entities with Long ids. It inherits its operations from
 * GenericRepository and adds no methods of its own.
 */
package com.zallero.dorsadex.repository.rule.impl;

import com.zallero.dorsadex.repository.rule.IBonusStrategyRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.BonusStrategy;
import org.springframework.stereotype.Repository;

@Repository
public class BonusStrategyRepository extends GenericRepository<BonusStrategy, Long> implements IBonusStrategyRepository {
}
