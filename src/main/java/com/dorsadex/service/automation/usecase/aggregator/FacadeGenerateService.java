/*
 * Single entry point that hands out the flow services held by FlowGenerateService and the path,
 * answers-from-folder and version helpers held by UtilGenerateService. Every method is a one-line
 * delegation with no caching or transformation. Because it sits in the same package, it exposes
 * getters that are package-private on the two holders to callers in other packages, such as
 * UseCaseFactoryService.
 */
package com.dorsadex.service.automation.usecase.aggregator;

import com.dorsadex.service.automation.usecase.answer.AnswersFromFolderService;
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
import com.dorsadex.service.automation.usecase.util.PathService;

import org.springframework.stereotype.Component;

@Component
public class FacadeGenerateService {

    private final FlowGenerateService flowGenerateService;
    private final UtilGenerateService utilGenerateService;

    /**
     * Spring injects both holders through this sole constructor.
     */
    public FacadeGenerateService(FlowGenerateService flowGenerateService, UtilGenerateService utilGenerateService) {
        this.flowGenerateService = flowGenerateService;
        this.utilGenerateService = utilGenerateService;
    }

    /**
     * UseCaseFactoryService uses this to look up or create the use-case work category.
     */
    public CategoryFlowService getCategoryFlowService() {
        return flowGenerateService.getCategoryFlowService();
    }

    /**
     * Reaches a package-private getter of FlowGenerateService.
     */
    public AnswerFlowService getAnswerFlowService() {
        return flowGenerateService.getAnswerFlowService();
    }

    public BusinessRuleFlowService getBusinessRuleFlowService() {
        return flowGenerateService.getBusinessRuleFlowService();
    }

    public TemplateFlowService getTemplateFlowService() {
        return flowGenerateService.getTemplateFlowService();
    }

    public WorkSettingFlowService getWorkSettingFlowService() {
        return flowGenerateService.getWorkSettingFlowService();
    }

    public CompositeWorkSettingFlowService getCompositeWorkSettingFlowService() {
        return flowGenerateService.getCompositeWorkSettingFlowService();
    }

    public CampaignFlowService getCampaignFlowService() {
        return flowGenerateService.getCampaignFlowService();
    }

    public CampaignMapFlowService getCampaignMapFlowService() {
        return flowGenerateService.getCampaignMapFlowService();
    }

    public MachineConfigFlowService getMachineConfigFlowService() {
       return flowGenerateService.getMachineConfigFlowService();
    }

    public QuestionFlowService getQuestionFlowService() {
        return flowGenerateService.getQuestionFlowService();
    }

    /**
     * Reaches the package-private getter on UtilGenerateService, which other packages cannot call
     * directly.
     */
    public AnswersFromFolderService getAnswersFromFolderService() {
        return utilGenerateService.getAnswersFromFolderService();
    }
    /**
     * Returns the PathService; UseCaseFactoryService resolves both the base folder and the
     * category file through it.
     */
    public PathService getPatchService() {
        return utilGenerateService.getPathService();
    }

    /**
     * The version string comes from the automation use case properties through
     * UtilGenerateService.
     */
    public String getVersion() {
        return utilGenerateService.getVersion();
    }
}
