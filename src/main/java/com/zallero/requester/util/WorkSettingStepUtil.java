/*
 * Builds a Campaign with the fixed id -1 and "THIS CAMPAIGN" as both title and description; the
 * private constructor leaves only static members.
 */
package com.zallero.requester.util;

import com.zallero.requester.model.Campaign;

public class WorkSettingStepUtil {

  public static final Long DEFAULT_THIS_CAMPAIGN_ID = -1L;
  public static final String DEFAULT_THIS_CAMPAIGN_DESCRIPTION = "THIS CAMPAIGN";
  public static final String DEFAULT_THIS_CAMPAIGN_TITLE = "THIS CAMPAIGN";

  private WorkSettingStepUtil() {
	}

	/**
	 * Each call returns a new Campaign, so callers may change it without affecting one another.
	 */
	public static Campaign createDefaultThisCampaign() {
		Campaign result = new Campaign();
		result.setId(DEFAULT_THIS_CAMPAIGN_ID);
		result.setDescription(DEFAULT_THIS_CAMPAIGN_DESCRIPTION);
		result.setTitle(DEFAULT_THIS_CAMPAIGN_TITLE);
		return result;
	}

  
}
