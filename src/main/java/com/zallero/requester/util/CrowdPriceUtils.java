package com.zallero.requester.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.model.mes.Crowd;

/**
 * Helpers for the prices set per crowd.
 */
public final class CrowdPriceUtils {

    private CrowdPriceUtils() {
    }

    /**
     * @param crowds the crowds to check
     * @param prices the prices set
     * @return the crowds, in the given order, that have no price set (no entry for their id, or one without a value)
     */
    public static List<Crowd> getCrowdsWithoutPrice(Collection<Crowd> crowds, Collection<CrowdPrice> prices) {
        Set<Long> pricedCrowdIds = new HashSet<>();
        if (prices != null) {
            for (CrowdPrice price : prices) {
                // An entry with a null crowd id or a null price counts as no price. Because null
                // ids never enter this set, a crowd whose id is null is always reported.
                if (price != null && price.getCrowdId() != null && price.getPrice() != null) {
                    pricedCrowdIds.add(price.getCrowdId());
                }
            }
        }
        List<Crowd> result = new ArrayList<>();
        if (crowds != null) {
            for (Crowd crowd : crowds) {
                // Null crowds are skipped. The rest keep the order of the given collection.
                if (crowd != null && !pricedCrowdIds.contains(crowd.getId())) {
                    result.add(crowd);
                }
            }
        }
        return result;
    }
}
