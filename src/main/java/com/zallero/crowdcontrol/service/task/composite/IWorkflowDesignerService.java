/*
 * Extends IWorkflowService with workflow designer operations, most of them taking a campaign
 * structure as a JSON string. It covers building human and machine campaigns and business rules
 * from JSON, copying tasks and rules, finding previous and first step campaigns, collecting field
 * names for the task designer, building and merging sub-processes, fetching and validating rules,
 * and processing automation over a set of mxGraph cells. Many methods take maps of all tasks or
 * all rules, keyed by string, as lookup context.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.crowdcontrol.workflow.designer.service.SubProcessesMergeResult;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.task.composite.IWorkflowService;
import com.mxgraph.model.mxCell;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IWorkflowDesignerService extends IWorkflowService {

    Campaign createHumanCampaign(String campaignStructureJson);

    Campaign createMachineCampaign(String campaignStructureJson);

    BusinessRule createBusinessRule(String ruleJson, Map<String, BusinessRule> allRules);

    String getAdditionalTaskInfo(Run run, Map<String, Campaign> tasks, GraphModelCache models);

    /**
     * There are two copyTask overloads: this one works from the structure JSON and a task map,
     * while the other takes a task UUID and an already built Campaign.
     */
    Campaign copyTask(String campaignUuid, String campaignStructureJson, Map<String, Campaign> tasks);

    Collection<Campaign> getPreviousStepCampaigns(String campaignUuid, String campaignStructureJson, Map<String, Campaign> tasks);

    List<String> getFieldNamesForTaskDesigner(Collection<Campaign> previousCampaigns, Collection<String> ruleFieldNames);

    Campaign getFirstStepCampaign(String campaignStructureJson, Map<String, Campaign> tasks);

    List<Campaign> getActualCampaigns(Campaign campaign, Map<String, Campaign> allTasks);

    void copyRules(Campaign campaign, Map<String, BusinessRule> allRules);

    void copyTasks(Campaign campaign, Map<String, Campaign> allTasks);

    /**
     * The rules and the structure string come back together in a SubProcessCreationResult.
     */
    SubProcessCreationResult getSubProcessStructure(String campaignStructureJson, Map<String, Campaign> tasks);

    SubProcessesMergeResult mergeSubProcesses(Campaign compositeTask, Map<String, Campaign> tasksMap, Map<String, BusinessRule> ruleMap,
            Set<String> processUuids);

    Run getRunByCampaignMap(String taskUuid, CampaignMap campaignMapObj);

    BusinessRule fetchRule(String ruleUuid);

    boolean isBusinessRuleValidForSave(BusinessRule newBusinessRule);

    Campaign copyTask(String taskUuid, Campaign task);

    void processAutomation(Campaign campaignObj, Run run, Map<String, CampaignMap> mapById, Set<mxCell> cells);

}
