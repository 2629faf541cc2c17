package com.dorsadex.service.automation.usecase.bp.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.google.common.collect.Sets;
import com.dorsadex.service.automation.usecase.aggregator.FlowGenerateService;
import com.dorsadex.service.automation.usecase.aggregator.UtilGenerateService;
import com.dorsadex.service.automation.usecase.bp.IBPAutomationCampaignMapService;
import com.dorsadex.service.automation.usecase.bp.IUseCaseBPService;
import com.dorsadex.service.automation.usecase.file.UseCaseBPFilePath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UseCaseBPService implements IUseCaseBPService {

    private static final Logger logger = LoggerFactory.getLogger(UseCaseBPService.class);

    private final FlowGenerateService flowGenerateService;
    private final UtilGenerateService utilGenerateService;
    private final IBPAutomationCampaignMapService bpAutomationCampaignMapService;

    @Autowired
    public UseCaseBPService(FlowGenerateService flowGenerateService, UtilGenerateService utilGenerateService, IBPAutomationCampaignMapService bpAutomationCampaignMapService) {
        this.flowGenerateService = flowGenerateService;
        this.utilGenerateService = utilGenerateService;
        this.bpAutomationCampaignMapService = bpAutomationCampaignMapService;
    }

    @Override
    public void createBPUseCase(WorkCategory workCategory) {
        CompositeWorkSetting compositeWorkSetting = flowGenerateService.getCompositeWorkSettingFlowService()
                .createWorkSetting(
                        workCategory,
                        utilGenerateService.getPathService().getPathForFile(UseCaseBPFilePath.BP_COMPOSITE_WORK_SETTING_JSON)
                );
        compositeWorkSetting.setName(compositeWorkSetting.getName() + " " + utilGenerateService.getVersion());

        Map<String, String> properties = new HashMap<>();

        Campaign rootCampaign = flowGenerateService.getCampaignFlowService()
                .createCampaign(utilGenerateService.getPathService().getPathForFile(UseCaseBPFilePath.BP_ROOT_CAMPAIGN_JSON));

        List<CampaignMap> campaignMaps = bpAutomationCampaignMapService.createCampaignMap(properties);
        campaignMaps.forEach(campaignMap -> campaignMap.setParent(rootCampaign));
        rootCampaign.setCampaignMaps(Sets.newTreeSet(campaignMaps));

        String contentFromFile = utilGenerateService.getPathService().getContentFromFile(UseCaseBPFilePath.BP_COMPOSITE_STRUCTURE_XML);
        rootCampaign.setCompositeStructureXml(replaceUUIDs(contentFromFile, properties));

        compositeWorkSetting.setCampaign(rootCampaign);

        flowGenerateService.getCampaignFlowService().getCampaignRepository().saveOrUpdate(rootCampaign);
        flowGenerateService.getCompositeWorkSettingFlowService().getWorkSettingRepository().saveOrUpdate(compositeWorkSetting);
    }

    // Replaces quoted property keys in the content with their values; keys are matched via \\uXXXX regex escapes
    private String replaceUUIDs(String content, Map<String, String> properties){
        String result = content;
        for(Map.Entry<String, String> entry: properties.entrySet()){
            String key = entry.getKey();
            key = key.replace("\\", "_");
            key = key.replace("/", "_");
            StringBuilder regex = new StringBuilder();
            for(char c: key.toCharArray()){
                regex.append(unicodeEscaped(c));
            }
            logger.debug("Map properties: key {" + key + " } : value {" + entry.getValue() + "}");
            logger.debug("Regex for property: " + regex);
            result = result.replaceAll("\"" + regex.toString() + "\"", "\"" + entry.getValue() + "\"");
        }
        return result;
    }

    private String unicodeEscaped(char ch) {
        if (ch < 0x10) {
            return "\\u000" + Integer.toHexString(ch);
        } else if (ch < 0x100) {
            return "\\u00" + Integer.toHexString(ch);
        } else if (ch < 0x1000) {
            return "\\u0" + Integer.toHexString(ch);
        }
        return "\\u" + Integer.toHexString(ch);
    }
}
