/*
 * Scores how alike an existing step and a replacement step are, for use as the edge weight in
 * bipartite matching. Each cell's campaignMapUUID attribute is resolved to its CampaignMap. A pair
 * scores only when both steps belong to campaigns with the same component UUID; it then gets one
 * base point plus one point from each ElementsWeightProvider check.
 */
package com.zallero.requester.service.project.impl.matching;

import com.zallero.requester.model.CampaignMap;
import com.mxgraph.model.mxCell;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MatchingWeightService {

    @Autowired
    private ElementsWeightProvider elementsWeightProvider;

    public long calculateWeigth(StepMxCell source,
                                StepMxCell target,
                                Map<String, CampaignMap> indexedExistingSteps,
                                Map<String, CampaignMap> indexedReplacementSteps) {
        CampaignMap sourceStep = indexedExistingSteps.get(source.getCell().getAttribute("campaignMapUUID"));
        CampaignMap targetStep = indexedReplacementSteps.get(target.getCell().getAttribute("campaignMapUUID"));
        // Both lookups are used without a null check, so each cell passed in must carry a UUID
        // that is present in its campaign's index.
        String componentUuid1 = (sourceStep).getCampaign().getVersion().getComponentUuid();
        String componentUuid2 = (targetStep).getCampaign().getVersion().getComponentUuid();
        long weight = 0L;
        // Only steps of the same component are comparable; each matching property adds one point
        if (componentUuid1.equals(componentUuid2)) {
            // Scores range from 0 to 6. For example, the same component, position and parent name
            // with a different index and different neighbours gives 1+1+0+1+0+0 = 3.
            weight+=1;
            weight+= elementsWeightProvider.checkStepPosition(sourceStep.getStepPosition(),
                    targetStep.getStepPosition());
            weight+= elementsWeightProvider.checkStepIndex(sourceStep, targetStep);
            weight+= elementsWeightProvider.checkCellNames((mxCell) source.getCell().getParent(), (mxCell) target.getCell().getParent());
            weight+= elementsWeightProvider.checkCellNames(getCellSource(source.getCell()), getCellSource(target.getCell()));
            weight+= elementsWeightProvider.checkCellNames(getCellTarget(source.getCell()), getCellTarget(target.getCell()));
        }
        return weight;
    }

    /**
     * Returns the first cell at the source end of an attached edge, that is, a cell with an edge
     * into this one, or null when there is none.
     */
    private mxCell getCellSource(mxCell cell) {
        for (int edgeIndex = 0; edgeIndex < cell.getEdgeCount(); edgeIndex++) {
            mxCell edgeCell = (mxCell) cell.getEdgeAt(edgeIndex);
            if (edgeCell.getSource() != null && !edgeCell.getSource().getId().equals(cell.getId())) {
                return (mxCell) edgeCell.getSource();
            }
        }
        return null;
    }

    /**
     * Mirror of getCellSource: returns the first cell this one has an edge into, or null.
     */
    private mxCell getCellTarget(mxCell cell) {
        for (int edgeIndex = 0; edgeIndex < cell.getEdgeCount(); edgeIndex++) {
            mxCell edgeCell = (mxCell) cell.getEdgeAt(edgeIndex);
            if (edgeCell.getTarget() != null && !edgeCell.getTarget().getId().equals(cell.getId())) {
                return (mxCell) edgeCell.getTarget();
            }
        }
        return null;
    }
}
