/*
 * Boolean checks used in hit and run processing; each one is a pure test of its arguments with no
 * shared state.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.event.IHitApplicationServiceTraceable;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class HitApplicationServiceTraceable implements IHitApplicationServiceTraceable {

    @Override
    public boolean notExpiredHitEmptyAssignments(AwsHit hit) {
        // True while fewer assignments are recorded than allowed and the expiration time is still
        // ahead of now.
        return hit.getAssigmentCount() < hit.getAssignments() && new Date().before(hit.getExpirationDate());
    }

    @Override
    public boolean isNotRelatedToMultipleCrowds(boolean result) {
        return result;
    }

    @Override
    public boolean shouldExit(boolean forceReprocessing, Run run) {
        // Exits unless reprocessing is forced or the run is in PROCESSING status.
        return !forceReprocessing && run.getStatus() != RunStatusEnum.PROCESSING;
    }

    @Override
    public boolean isProcessFailed(boolean processResult) {
        return !processResult;
    }

}
