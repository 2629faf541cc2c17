/*
 * Contract for building every campaign map, filling a caller-supplied string map along the way.
 */
package com.dorsadex.service.automation.usecase.bp;

import com.zallero.requester.model.CampaignMap;

import java.util.List;
import java.util.Map;

public interface IBPAutomationCampaignMapService {

    List<CampaignMap> createCampaignMap(Map<String, String> properties);

}
