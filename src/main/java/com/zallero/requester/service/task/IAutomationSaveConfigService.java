package com.zallero.requester.service.task;

import com.zallero.requester.service.task.model.AutomationConfigDTO;

/**
 * Saves automation configs together with their training-set, which is kept in a separate store
 * from the config itself.
 */
public interface IAutomationSaveConfigService {

    /**
     * Perform save (or create) of the automation config by grouping and saving
     * related model parameters as well. If the given dto does not have
     * training-set, this method returns a new record saved within mongo. if dto
     * has the training-set field assigned, this method must save that into
     * training-set table of campaign-schema as well as automation config in
     * mongo.
     *
     * @param dto {@link AutomationConfigDTO}
     * @return {@link AutomationConfigDTO}
     */
    public AutomationConfigDTO proceedAutomationConfigSave(AutomationConfigDTO dto);

    /**
     *  Saving the selected training-set into postgres db while we are
     * saving the related automation config within mongo.
     * @param originalCampaignUuid
     * @param dto
     */
    public void proceedTrainingSetSave(String originalCampaignUuid, AutomationConfigDTO dto);
}
