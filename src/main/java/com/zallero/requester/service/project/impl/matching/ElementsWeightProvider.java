/*
 * Gives the one-point scores that MatchingWeightService adds up when comparing two steps: each
 * check returns 1 when a property is equal on both sides and 0 otherwise.
 */
package com.zallero.requester.service.project.impl.matching;

import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.mxgraph.model.mxCell;

import org.springframework.stereotype.Component;

@Component
public class ElementsWeightProvider {

    public long checkStepIndex(CampaignMap first, CampaignMap second) {
        if (first.getStepIndex().equals(second.getStepIndex())) {
            return 1L;
        }
        return 0L;
    }

    public long checkStepPosition(StepPositionEnum sourceStepPosition, StepPositionEnum targetStepPosition) {
        if (sourceStepPosition.equals(targetStepPosition)) {
            return 1L;
        }
        return 0L;
    }

    /**
     * Missing cells or a missing name attribute on either side score 0, so steps with no neighbour
     * in a direction never gain that point.
     */
    public long checkCellNames(mxCell source, mxCell target) {
        if (source !=null && target != null) {
            String sourceCellName = source.getAttribute("name");
            String targetCellName = target.getAttribute("name");
            if (sourceCellName != null && targetCellName != null) {
                if (sourceCellName.equals(targetCellName)) {
                    return 1L;
                }
            }
        }
        return 0L;
    }
}
