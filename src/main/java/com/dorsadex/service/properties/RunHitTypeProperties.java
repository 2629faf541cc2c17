/*
 * Groups the minimum and maximum delays for marking a hit as reviewable, a used flag and a
 * category sync switch. All of them are read with no defaults.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RunHitTypeProperties {

    @Value("${task.delay.markHitAsReviewable.min}")
    private long minRequestDelayMilliseconds;
    @Value("${task.delay.markHitAsReviewable.max}")
    private long maxRequestDelayMilliseconds;
    @Value("${task.runHitTypeContext.used}")
    private Boolean used;
    @Value("${force.category.sync.on.hit.type.creation}")
    private boolean forcedCategorySyncOnHitTypeCreation;

    /**
     * The primitive long fields are autoboxed to Long on return, so these two getters never return
     * null.
     */
    public Long getMinRequestDelayMilliseconds() {
        return minRequestDelayMilliseconds;
    }

    public Long getMaxRequestDelayMilliseconds() {
        return maxRequestDelayMilliseconds;
    }

    /**
     * The field is a boxed Boolean, so this returns the wrapper exactly as it was injected.
     */
    public Boolean getUsed() {
        return used;
    }

    public boolean isForcedCategorySyncOnHitTypeCreation() {
        return forcedCategorySyncOnHitTypeCreation;
    }
}
