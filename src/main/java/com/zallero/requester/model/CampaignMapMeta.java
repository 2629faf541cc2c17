/*
 * Builds property paths for CampaignMap's campaign, parent and outcomeLinks fields. Each call
 * returns a new MetaPath that names the field; the private constructor allows only static use.
 */
package com.zallero.requester.model;

/**
 * Property paths of {@link CampaignMap}.
 */
public final class CampaignMapMeta {

	private CampaignMapMeta() {
	}

	public static MetaPath.CampaignPath campaign() {
		return new MetaPath.CampaignPath("campaign");
	}

	public static MetaPath.CampaignPath parent() {
		return new MetaPath.CampaignPath("parent");
	}

	public static MetaPath outcomeLinks() {
		return new MetaPath("outcomeLinks");
	}
}
