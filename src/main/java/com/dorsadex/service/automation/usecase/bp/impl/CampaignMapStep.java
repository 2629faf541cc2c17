/*
 * Builds one campaign map from the files of one patch folder. The campaign map, its business rule
 * and its campaign are created from files found by prefixing fixed base paths to the patch path.
 * Each UUID is recorded in the shared properties map under the patch path plus a suffix. When both
 * a campaign and a machine config result, the config is versioned, gets a fresh inclusion code,
 * template, work setting and content, and is saved and attached to the campaign. The campaign is
 * then saved and set on the returned campaign map, which this method does not save.
 */
package com.dorsadex.service.automation.usecase.bp.impl;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.aggregator.FacadeGenerateService;
import com.dorsadex.service.automation.usecase.bp.ICampaignStep;
import com.dorsadex.service.automation.usecase.file.UseCaseBPFilePath;
import com.dorsadex.service.automation.usecase.model.context.CampaignMapContext;
import com.dorsadex.service.automation.usecase.util.MachineConfigContentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CampaignMapStep implements ICampaignStep {

    private static final Logger logger = LoggerFactory.getLogger(CampaignMapStep.class);

    private final FacadeGenerateService facadeGenerateService;
    private final MachineConfigContentUtil machineConfigContentUtil;

    @Autowired
    public CampaignMapStep(FacadeGenerateService facadeGenerateService, MachineConfigContentUtil machineConfigContentUtil) {
        this.facadeGenerateService = facadeGenerateService;
        this.machineConfigContentUtil = machineConfigContentUtil;
    }

    @Override
    public CampaignMap createStepCampaignMap(CampaignMapContext campaignMapContext) {
        logger.debug("Creating step: " + campaignMapContext.getPath());

        // The campaign map file lives in the patch folder under the campaign map base path.
        CampaignMap campaignMap = facadeGenerateService.getCampaignMapFlowService().createCampaignMap(
                facadeGenerateService.getPatchService()
                        .getPathForFile(createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.CAMPAIGN_MAP)
        );
        // Example: patch "a/b" stores the UUID under "a/b.campaignMap"; patch paths differ, so
        // keys from different patches do not collide.
        campaignMapContext.getProperties().put(campaignMapContext.getPath() + ".campaignMap", campaignMap.getUuid());

        // The rule's descriptor file sits in the patch folder, but its content comes from the rule
        // base path plus the patch path plus ".rule_content", e.g. patch "x" gives that base
        // followed by "x.rule_content".
        BusinessRule businessRule = facadeGenerateService.getBusinessRuleFlowService().createBusinessRule(
                facadeGenerateService.getPatchService().getPathForFile(
                        createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.BUSINESS_RULE
                ),
                facadeGenerateService.getPatchService()
                        .getContentFromFile(createRulePath(campaignMapContext.getPath()) +".rule_content")
        );
        campaignMapContext.getProperties().put(campaignMapContext.getPath() + ".rule", businessRule.getUuid());
        campaignMap.setBusinessRule(businessRule);

        Campaign campaign = facadeGenerateService.getCampaignFlowService().createCampaign(
            facadeGenerateService.getPatchService()
                    .getPathForFile(createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.CAMPAIGN)
        );
        // Without a campaign, no machine config, template or work setting is built for this patch.
        if (campaign != null) {
            campaignMapContext.getProperties().put(campaignMapContext.getPath() + ".campaign", campaign.getUuid());

            // Built from the machine config file and the path of the patch's answer folder.
            MachineConfig machineConfig = facadeGenerateService.getMachineConfigFlowService().createMachineConfig(
                    facadeGenerateService.getPatchService()
                            .getPathForFile(createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.MACHINE_CONFIG),
                    facadeGenerateService.getPatchService()
                            .getPathForFile(createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.MACHINE_CONFIG_ANSWER_FOLDER)
            );
            if (machineConfig != null) {
                // Example: name "Config" with version "2" becomes "Config 2".
                machineConfig.setName(machineConfig.getName() + " " + facadeGenerateService.getVersion());
                // A new UUID on every call, so each run produces a different inclusion code.
                machineConfig.setInclusionCode(UUIDUtils.generateUUID());

                // The template content file is found under the machine config base path plus the
                // patch path plus ".machine_config_template.xml".
                Template template = facadeGenerateService.getTemplateFlowService().createTemplate(
                        facadeGenerateService.getVersion(),
                        facadeGenerateService.getPatchService().getPathForFile(createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.MACHINE_CONFIG_TEMPLATE),
                        facadeGenerateService.getPatchService().getContentFromFile(createMachineConfigPath(campaignMapContext.getPath()) +".machine_config_template.xml")
                );
                // Needs the template just built, the answers already on the config, and the work
                // category looked up from the campaign's executing type.
                MachineWorkSetting machineWorkSetting = facadeGenerateService.getMachineConfigFlowService().createMachineWorkSetting(
                        facadeGenerateService.getPatchService().getPathForFile(createCampaignMapPath(campaignMapContext.getPath()) + UseCaseBPFilePath.MACHINE_WORK_SETTING),
                        machineConfig.getAnswers(),
                        template,
                        facadeGenerateService.getCategoryFlowService().getWorkCategory(campaign.getExecutingType())
                );
                machineConfig.setMachineWorkSetting(machineWorkSetting);
                machineConfig.setTemplate(template);
                String contentFromFile = facadeGenerateService.getPatchService().getContentFromFile(createMachineConfigPath(campaignMapContext.getPath()) +".machine_config.xml");
                // The ".machine_config.xml" content file is optional; without it, content is
                // generated from the config and the template's content.
                if (contentFromFile != null) {
                    machineConfig.setContent(contentFromFile);
                } else {
                    machineConfig.setContent(machineConfigContentUtil.initConfigContent(machineConfig, template.getContent()));
                }

                // The returned instance replaces the local one, so the campaign is linked to
                // whatever save hands back.
                machineConfig = facadeGenerateService.getMachineConfigFlowService().getMachineConfigService().save(machineConfig);

                campaign.setMachineConfig(machineConfig);
            }
        }
        // Runs after the machine config is saved, so the saved campaign references the stored
        // config.
        facadeGenerateService.getCampaignFlowService().getCampaignRepository().saveOrUpdate(campaign);
        campaignMap.setCampaign(campaign);

        return campaignMap;
    }

    /**
     * Prefixes the base path with no separator added, so the constant must supply any needed one.
     */
    private String createCampaignMapPath(String path){
        return UseCaseBPFilePath.CAMPAIGN_MAP_PATH + path;
    }

    private String createMachineConfigPath(String path){
        return UseCaseBPFilePath.MACHINE_CONFIG_PATH + path;
    }

    private String createRulePath(String path){
        return UseCaseBPFilePath.BUSINESS_RULE_PATH + path;
    }
}
