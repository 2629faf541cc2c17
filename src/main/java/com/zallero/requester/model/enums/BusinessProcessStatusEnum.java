package com.zallero.requester.model.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Only DRAFT and PROCESSING fall outside INACTIVE.
 */
public enum BusinessProcessStatusEnum {
    COMPLETED,
    DELETED,
    DRAFT,
    PAUSE,
    PROCESSING;

    /**
     * The statuses of a process whose steps stop: paused, completed or deleted.
     */
    public static final Set<BusinessProcessStatusEnum> INACTIVE = Collections.unmodifiableSet(EnumSet.of(PAUSE,
            COMPLETED, DELETED));
}
