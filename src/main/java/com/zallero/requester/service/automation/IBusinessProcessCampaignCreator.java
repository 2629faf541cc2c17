package com.zallero.requester.service.automation;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.usecase.CompositeWorkSetting;

public interface IBusinessProcessCampaignCreator {
    /**
     * Create campaign for business process flow
     * @param fileCampaign Parent campaign with settings of file data
     * @param data CompositeWorkSetting with dataset
     * @return Created campaign
     */
    Campaign createCampaign(Campaign fileCampaign, CompositeWorkSetting data);

    /**
     * The method for creation of automated task, derived from manual.
     * The auto task holds description of automation model with description of its parameters.
     *
     * @param manualTask
     * @param data
     * @return
     */
    Campaign createAutomationCampaign(Campaign manualTask, CompositeWorkSetting data);
}
