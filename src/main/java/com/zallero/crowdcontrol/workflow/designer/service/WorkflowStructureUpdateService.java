/*
 * Renames a machine task inside every stored composite structure XML that references it.
 * updateStepName loads those structures, rewrites the name attribute of each MachineTask node
 * whose taskUUID matches, writes the XML back onto each structure and returns how many structures
 * actually changed.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.requester.model.CampaignStructure;
import com.zallero.requester.util.IXmlModificationService;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowStructureUpdateService
        implements IWorkflowStructureUpdateService {
    private static final Logger logger = LoggerFactory.getLogger(WorkflowStructureUpdateService.class);

    @Autowired
    private ICampaignRepository campaignRepository;
    @Autowired
    private IXmlModificationService xmlModificationService;

    @Override
    @Transactional
    public int updateStepName(String campaignUuid, String newName) {
        // Lookup is by task UUID, which is the value passed here as campaignUuid.
        List<CampaignStructure> structures = campaignRepository.findStructuresContainingTask(campaignUuid);
        int updatedStructures = 0;
        for (CampaignStructure campaignStructure : structures) {
            String originalStructure = campaignStructure
                    .getCompositeStructureXml();
            String updatedStructure = xmlModificationService
                    .updateAttributeValueForNodesHavingAnotherAttributeValue(
                            originalStructure, "MachineTask",
                            "name", newName,
                            "taskUUID", campaignUuid);
            // Structures that already carry the new name are not counted; for example, three
            // structures found with one unchanged returns 2.
            if (!updatedStructure.equals(originalStructure)) {
                updatedStructures++;
            }
            // The XML is set back on every structure, even when the text is unchanged.
            campaignStructure.setCompositeStructureXml(updatedStructure);
        }
        logger.debug("Updated {} structure with new step name '{}'",
                updatedStructures, newName);
        return updatedStructures;
    }

}
