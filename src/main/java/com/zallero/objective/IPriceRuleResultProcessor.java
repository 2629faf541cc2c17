package com.zallero.objective;

import com.zallero.objective.model.PriceRuleContext;

/**
 * Applies the result of a price rule held in the prepared PriceRuleContext.
 */
public interface IPriceRuleResultProcessor {
    /**
     * To process result of rule for campaign answer based on running execution
     * @param priceRuleContext
     */
    void processResult(PriceRuleContext priceRuleContext);
}
