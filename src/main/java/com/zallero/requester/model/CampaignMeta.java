/*
 * Builds property paths for Campaign's version, machineConfig and campaignMaps fields. Each call
 * returns a new typed MetaPath naming its field, so callers can go on into the nested type.
 */
package com.zallero.requester.model;

/**
 * Property paths of {@link Campaign}.
 */
public final class CampaignMeta {

	private CampaignMeta() {
	}

	public static MetaPath.ChainVersionPath version() {
		return new MetaPath.ChainVersionPath("version");
	}

	public static MetaPath.MachineConfigPath machineConfig() {
		return new MetaPath.MachineConfigPath("machineConfig");
	}

	public static MetaPath.CampaignMapPath campaignMaps() {
		return new MetaPath.CampaignMapPath("campaignMaps");
	}
}
