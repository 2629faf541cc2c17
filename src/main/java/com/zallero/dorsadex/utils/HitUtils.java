/*
 * Collects the IDs of the given hits into a new set, so a repeated ID appears only once.
 */
package com.zallero.dorsadex.utils;

import com.zallero.requester.model.AwsHit;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class HitUtils {
    public static Set<Long> getHitIds(Collection<AwsHit> hits) {
        Set<Long> hitIds = new HashSet<>();
        for (AwsHit hit : hits) {
            hitIds.add(hit.getId());
        }
        return hitIds;
    }
}
