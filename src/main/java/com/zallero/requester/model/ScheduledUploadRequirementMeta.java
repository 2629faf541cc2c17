/*
 * Static factory naming ScheduledUploadRequirement's machineCampaignSchedule field; the string
 * must match that field.
 */
package com.zallero.requester.model;

/**
 * Property paths of {@link ScheduledUploadRequirement}.
 */
public final class ScheduledUploadRequirementMeta {

	private ScheduledUploadRequirementMeta() {
	}

	public static MetaPath machineCampaignSchedule() {
		return new MetaPath("machineCampaignSchedule");
	}
}
