package com.zallero.requester.model.configuration;

import com.zallero.requester.model.MetaPath;

/**
 * Property paths of {@link CampaignConfiguration}.
 */
public final class CampaignConfigurationMeta {

	private CampaignConfigurationMeta() {
	}

	public static MetaPath.CampaignPath campaign() {
		// The string must match the field name in CampaignConfiguration, so renaming that field
		// means changing it here too.
		return new MetaPath.CampaignPath("campaign");
	}

	/**
	 * Path of a {@link CampaignConfiguration} reached from another entity.
	 */
	public static class CampaignConfigurationPath extends MetaPath {
		public CampaignConfigurationPath(String path) {
			super(path);
		}

		public MetaPath.CampaignPath campaign() {
			// Same property name as the static campaign(), appended to this path through leaf().
			return new MetaPath.CampaignPath(leaf("campaign"));
		}
	}
}
