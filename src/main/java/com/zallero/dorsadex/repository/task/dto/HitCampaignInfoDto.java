/*
 * An immutable carrier that pairs a hit id with its campaign's execution type, composite campaign
 * version and origination. It is built once through the constructor and read through getters, and
 * ITaskRepository.getHitCampaignInfos returns a collection of them.
 */
package com.zallero.dorsadex.repository.task.dto;

import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.Origination;

/**
 * The campaign facts of one hit that decide which workflow version processes it.
 */
public class HitCampaignInfoDto {

    /**
     * All four fields are final and set only by the constructor, which performs no checks, so null
     * values are stored as given.
     */
    private final Long hitId;
    private final ExecutingTypeEnum executionType;
    private final CompositeCampaignVersion compositeCampaignVersion;
    private final Origination origination;

    public HitCampaignInfoDto(Long hitId, ExecutingTypeEnum executionType,
            CompositeCampaignVersion compositeCampaignVersion, Origination origination) {
        this.hitId = hitId;
        this.executionType = executionType;
        this.compositeCampaignVersion = compositeCampaignVersion;
        this.origination = origination;
    }

    public Long getHitId() {
        return hitId;
    }

    public ExecutingTypeEnum getExecutionType() {
        return executionType;
    }

    public CompositeCampaignVersion getCompositeCampaignVersion() {
        return compositeCampaignVersion;
    }

    public Origination getOrigination() {
        return origination;
    }
}
