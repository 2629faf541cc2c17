/*
 * Holds the ten flow services used to generate automation use cases and exposes them through
 * getters, so FacadeGenerateService can depend on one bean instead of ten. Most getters are
 * package-private and reached through the facade; only the composite work setting and campaign
 * getters are public.
 */
package com.dorsadex.service.automation.usecase.aggregator;

import com.dorsadex.service.automation.usecase.flow.AnswerFlowService;
import com.dorsadex.service.automation.usecase.flow.BusinessRuleFlowService;
import com.dorsadex.service.automation.usecase.flow.CampaignFlowService;
import com.dorsadex.service.automation.usecase.flow.CampaignMapFlowService;
import com.dorsadex.service.automation.usecase.flow.CategoryFlowService;
import com.dorsadex.service.automation.usecase.flow.CompositeWorkSettingFlowService;
import com.dorsadex.service.automation.usecase.flow.MachineConfigFlowService;
import com.dorsadex.service.automation.usecase.flow.QuestionFlowService;
import com.dorsadex.service.automation.usecase.flow.TemplateFlowService;
import com.dorsadex.service.automation.usecase.flow.WorkSettingFlowService;

import org.springframework.stereotype.Component;

@Component
public class FlowGenerateService {

    /**
     * Every field is final and set once in the constructor; the holder never replaces or wraps
     * these instances.
     */
    private final CategoryFlowService categoryFlowService;
    private final AnswerFlowService answerFlowService;
    private final BusinessRuleFlowService businessRuleFlowService;
    private final TemplateFlowService templateFlowService;
    private final WorkSettingFlowService workSettingFlowService;
    private final CompositeWorkSettingFlowService compositeWorkSettingFlowService;
    private final CampaignFlowService campaignFlowService;
    private final CampaignMapFlowService campaignMapFlowService;
    private final MachineConfigFlowService machineConfigFlowService;
    private final QuestionFlowService questionFlowService;


    /**
     * Spring fills all ten dependencies through this sole constructor, and startup fails if any of
     * these beans cannot be found.
     */
    public FlowGenerateService(CategoryFlowService categoryFlowService, AnswerFlowService answerFlowService, BusinessRuleFlowService businessRuleFlowService, TemplateFlowService templateFlowService, WorkSettingFlowService workSettingFlowService, CompositeWorkSettingFlowService compositeWorkSettingFlowService, CampaignFlowService campaignFlowService, CampaignMapFlowService campaignMapFlowService, MachineConfigFlowService machineConfigFlowService, QuestionFlowService questionFlowService) {
        this.categoryFlowService = categoryFlowService;
        this.answerFlowService = answerFlowService;
        this.businessRuleFlowService = businessRuleFlowService;
        this.templateFlowService = templateFlowService;
        this.workSettingFlowService = workSettingFlowService;
        this.compositeWorkSettingFlowService = compositeWorkSettingFlowService;
        this.campaignFlowService = campaignFlowService;
        this.campaignMapFlowService = campaignMapFlowService;
        this.machineConfigFlowService = machineConfigFlowService;
        this.questionFlowService = questionFlowService;
    }

    /**
     * Package-private; code outside the aggregator package reaches it through
     * FacadeGenerateService.getCategoryFlowService.
     */
    CategoryFlowService getCategoryFlowService() {
        return categoryFlowService;
    }

    AnswerFlowService getAnswerFlowService() {
        return answerFlowService;
    }

    BusinessRuleFlowService getBusinessRuleFlowService() {
        return businessRuleFlowService;
    }

    TemplateFlowService getTemplateFlowService() {
        return templateFlowService;
    }

    WorkSettingFlowService getWorkSettingFlowService() {
        return workSettingFlowService;
    }

    /**
     * Public, unlike most getters here, so this service can be reached without going through the
     * facade.
     */
    public CompositeWorkSettingFlowService getCompositeWorkSettingFlowService() {
        return compositeWorkSettingFlowService;
    }

    /**
     * Also public, so the campaign flow service can be fetched directly as well as through the
     * facade.
     */
    public CampaignFlowService getCampaignFlowService() {
        return campaignFlowService;
    }

    /**
     * Package-private; exposed elsewhere only through the facade.
     */
    CampaignMapFlowService getCampaignMapFlowService() {
        return campaignMapFlowService;
    }

    MachineConfigFlowService getMachineConfigFlowService() {
        return machineConfigFlowService;
    }

    QuestionFlowService getQuestionFlowService() {
        return questionFlowService;
    }

}
