/*
 * Saves automation settings in two places: the AutoML configuration goes to the remote
 * IAutomlConfigService after conversion by AutomationConfigConverter, and the training-set
 * settings go onto the original Campaign through ICampaignService. proceedAutomationConfigSave
 * returns a DTO built from the service's response, not the caller's object, while
 * proceedTrainingSetSave returns nothing.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.task.IAutomationSaveConfigService;
import com.zallero.requester.service.task.model.AutomationConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlUpdateConfigDTO;
import com.dorsadex.controltower.automl.api.service.IAutomlConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AutomationSaveConfigService implements IAutomationSaveConfigService {

    private final ICampaignService campaignService;
    private final IAutomlConfigService automlConfigService;
    private final AutomationConfigConverter automationConfigConverter;

    @Autowired
    public AutomationSaveConfigService(ICampaignService campaignService,
                                       IAutomlConfigService automlConfigService,
                                       AutomationConfigConverter automationConfigConverter) {
        this.campaignService = campaignService;
        this.automlConfigService = automlConfigService;
        this.automationConfigConverter = automationConfigConverter;
    }

    @Override
    public AutomationConfigDTO proceedAutomationConfigSave(AutomationConfigDTO automationConfigDTO) {
        AutomlUpdateConfigDTO automlUpdateConfig = automationConfigConverter.toRestModel(automationConfigDTO);
        AutomlConfigDTO automlConfig = automlConfigService.saveOrUpdate(automlUpdateConfig);
        // toRestModel does not send a data store name, so the caller's value is set on the
        // response before converting back; without this the returned DTO would lack the caller's
        // name.
        automlConfig.setDataStoreName(automationConfigDTO.getDataStoreName());
        return automationConfigConverter.toDTO(automlConfig);
    }

    @Override
    public void proceedTrainingSetSave(String campaignUUID, AutomationConfigDTO automationConfigDTO){
        Campaign originalCampaign =  campaignService.getByUUID(campaignUUID);
        // An unknown campaign UUID is skipped: nothing is saved and no error is raised.
        if(originalCampaign != null){
            originalCampaign.setAutomationDataStoreName(automationConfigDTO.getDataStoreName());
            originalCampaign.setCreateNewTrainingSet(automationConfigDTO.isCreateNewTrainingSet());
            campaignService.saveOrUpdate(originalCampaign);
        }
    }
}
