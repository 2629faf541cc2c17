package com.dorsadex.service.datastore.model;

/**
 * The step a run belongs to, as the data-store model carries it: the same data the bots get.
 */
public class CampaignDto extends com.zallero.crowdcontrol.webharvest.CampaignDto {

	/**
	 * Declares no fields of its own, so it serializes exactly as its base class does.
	 */
	private static final long serialVersionUID = 1L;
}
