package com.zallero.requester.model.enums;

public enum BusinessProcessStatusEnum {
    COMPLETED,
    DELETED,
    DRAFT,
    INACTIVE,
    PAUSE,
    PROCESSING;

    /**
     * Whether the given status falls under this one; null falls under none.
     */
    public boolean contains(BusinessProcessStatusEnum status) {
        return this == status;
    }
}
