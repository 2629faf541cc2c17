/*
 * Declares the three ways a run is moved to another campaign: a single-campaign run, a run on a
 * step, and a draft, the latter two guided by a ProcessMatch.
 */
package com.zallero.requester.service.project.overwrite;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.project.dto.ProcessMatch;

public interface IRunCampaignSwitchService {
    
    Run switchSingleCampaignRun(Run run, Campaign newCampaign);
    
    Run switchBpStep(Run run, CampaignMap newStep, ProcessMatch processMatch, String stepDescription);
    
    Run switchBpDraft(Run run, Campaign newCampaign, ProcessMatch processMatch, String stepDescription);

}
