/*
 * At startup, makes sure the end rule and the end step exist, checking each by name on its own, so
 * a run creates only what is absent. The machine config is saved before the campaign that points
 * to it, and the instance the save returns is the one attached. Any exception stops the remaining
 * work, is logged and never reaches the caller, so startup goes on. start and finish only log.
 */
package com.dorsadex.service.startup.step.impl;

import com.dorsadex.service.model.DefaultTaskName;
import com.dorsadex.service.startup.step.IOptionalStep;
import com.dorsadex.utils.logger.ConfigLogger;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.WorkflowRuleMode;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.utils.UUIDUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Creates the end step that every business process shares, when missing: the machine step "Final
 * Results" and the rule "Business Process: End Rule" that the workflow designer gives the end of
 * each workflow. Runs before the other startup steps, since the use cases they create hold workflows.
 */
@Component
@Order(0)
public class BusinessProcessEndStepCreationStep implements IOptionalStep {

    /**
     * Visible within the package; execute looks the rule up by this exact string, so a changed
     * name makes the next startup create another rule.
     */
    static final String END_RULE_NAME = "Business Process: End Rule";

    /**
     * An XML config whose root element has no children, used as the content of the end step's
     * machine config.
     */
    private static final String END_STEP_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config charset=\"UTF-8\">\n</config>\n";

    private static final Logger logger = ConfigLogger.logger;

    private final ICampaignService campaignService;
    private final IRuleService ruleService;
    private final IMachineConfigService machineConfigService;

    @Autowired
    public BusinessProcessEndStepCreationStep(ICampaignService campaignService, IRuleService ruleService,
                                              IMachineConfigService machineConfigService) {
        this.campaignService = campaignService;
        this.ruleService = ruleService;
        this.machineConfigService = machineConfigService;
    }

    @Override
    public void execute() {
        try {
            // Checked apart from the step: if an earlier startup saved the rule and failed before
            // the step, this run creates only the step.
            if (ruleService.findAnyRuleByName(END_RULE_NAME) == null) {
                BusinessRule rule = new BusinessRule();
                rule.setName(END_RULE_NAME);
                rule.setUuid(UUIDUtils.generateUUID());
                rule.setRuleType(RuleTypeEnum.WORKFLOW_RULE);
                rule.setWorkflowRuleMode(WorkflowRuleMode.SIMPLE);
                rule.setEmptyContent();
                ruleService.save(rule);
            }
            String endStepTitle = DefaultTaskName.DEFAULT_END_TASK_NAME.getName();
            // Any campaign with this title, whatever made it, counts as present and skips the
            // creation of both the config and the step.
            if (campaignService.findByName(endStepTitle).isEmpty()) {
                MachineConfig machineConfig = new MachineConfig();
                machineConfig.setName(endStepTitle);
                machineConfig.setUuid(UUIDUtils.generateUUID());
                machineConfig.setVersion(new ChainVersion());
                machineConfig.setContent(END_STEP_CONFIG);
                // The returned instance replaces the local one, so the campaign refers to the
                // saved config.
                machineConfig = machineConfigService.save(machineConfig);

                Campaign endStep = new Campaign();
                endStep.setTitle(endStepTitle);
                endStep.setUuid(UUIDUtils.generateUUID());
                endStep.setMachineConfig(machineConfig);
                endStep.setCreatioDate(new Date());
                endStep.setType(CampaignType.SINGLE);
                endStep.setExecutingType(ExecutingTypeEnum.MACHINE);
                endStep.setActive(true);
                endStep.setStatus(CampaignStatus.ACTIVE);
                endStep.setOrigination(Origination.CREATED_AUTOMATICALLY);
                campaignService.save(endStep);
            }
        } catch (Exception e) {
            // A failure while saving the rule also skips the step; both checks run again at the
            // next startup, since nothing is rethrown.
            logger.error("Business process end step creation failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        logger.info("Starting business process end step creation");
    }

    @Override
    public void finish() {
        logger.info("Business process end step creation completed");
    }
}
