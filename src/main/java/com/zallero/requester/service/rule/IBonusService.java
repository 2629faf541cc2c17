/*
 * Service contract for bonus strategies, adding creation of a strategy that links one business
 * rule to one template.
 */
package com.zallero.requester.service.rule;

import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.service.IBaseService;

public interface IBonusService extends IBaseService<BonusStrategy, Long> {

    public BonusStrategy createBonusStrategy(String ruleId, String templateId);
}
