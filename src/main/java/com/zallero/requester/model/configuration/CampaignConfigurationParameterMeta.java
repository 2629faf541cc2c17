/*
 * Holds static factories for typed property paths of CampaignConfigurationParameter, each built
 * from a field name as a string, so renaming usingStep or campaignConfiguration means changing
 * these strings too.
 */
package com.zallero.requester.model.configuration;

import com.zallero.requester.model.MetaPath;

/**
 * Property paths of {@link CampaignConfigurationParameter}.
 */
public final class CampaignConfigurationParameterMeta {

	private CampaignConfigurationParameterMeta() {
	}

	public static MetaPath.CampaignMapPath usingStep() {
		return new MetaPath.CampaignMapPath("usingStep");
	}

	public static CampaignConfigurationMeta.CampaignConfigurationPath campaignConfiguration() {
		return new CampaignConfigurationMeta.CampaignConfigurationPath("campaignConfiguration");
	}
}
