/*
 * Contract for reading composite structure XML against runs: UI element trees for the whole
 * process or one sub-process, final-step checks, and the campaign-map UUIDs of final and first
 * steps.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.requester.model.Run;

import java.util.List;

public interface IElementService {
	List<IElement> getBPDataForUI(String compositeStructureXml, List<Run> runs);
    List<IElement> fillSubprocessChildren(String compositeStructureXml, String subProcessId, List<Run> runs);
    boolean isBPReachedFinalStep(String compositeStructureXml, List<Run> runs);
    boolean isSubProcessReachedFinalStep(String compositeStructureXml, String processId, List<Run> runs);
    String getBPFinalStepCampaignMapUUID(String compositeStructureXml);
	String getSubProcessFinalStepCampaignMapUUID(String compositeStructureXml, String processId);
	String getSubProcessFirstStepCampaignMapUUID(String compositeStructureXml, String processId);
}
