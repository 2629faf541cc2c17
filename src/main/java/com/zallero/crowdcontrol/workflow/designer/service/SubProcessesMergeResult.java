/*
 * Carries the output of a sub-process merge: the merged structure XML, the index from step UUID to
 * task UUID, and the rule UUIDs found in that XML. The fields are set once in the constructor and
 * read only through getters.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import java.util.Map;
import java.util.Set;

public class SubProcessesMergeResult {
	private String campaignStructureXml;
	private Map<String, String> stepCampaignIndex;
	private Set<String> stepRuleUuids;


	public SubProcessesMergeResult(String campaignStructureXml, Map<String, String> stepCampaignIndex,
			Set<String> stepRuleUuids) {
		super();
		this.campaignStructureXml = campaignStructureXml;
		this.stepCampaignIndex = stepCampaignIndex;
		this.stepRuleUuids = stepRuleUuids;
	}

	public String getCampaignStructureXml() {
		return campaignStructureXml;
	}

	public Map<String, String> getStepCampaignIndex() {
		return stepCampaignIndex;
	}

	public Set<String> getStepRuleUuids() {
		return stepRuleUuids;
	}

	/**
	 * Prints the XML and the step index but leaves out the rule UUIDs.
	 */
	@Override
	public String toString() {
		return "SubProcessesMergeResult [campaignStructureXml=" + campaignStructureXml + ", stepCampaignIndex="
				+ stepCampaignIndex + "]";
	}
}
