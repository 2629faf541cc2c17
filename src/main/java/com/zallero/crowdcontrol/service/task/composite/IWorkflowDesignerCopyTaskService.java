/*
 * Declares copying of workflow designer content: filling task, rule and step maps from a campaign,
 * copying rules, cloning a task and its processes under names from a caller-supplied function, and
 * copying one task by UUID.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;

import java.util.Map;
import java.util.function.Function;

public interface IWorkflowDesignerCopyTaskService {

    void initDiagramElements(Campaign campaign, Map<String, Campaign> allTasks, Map<String, BusinessRule> allRules,
            Map<String, CampaignMap> allSteps);

    void copyRules(Campaign campaign, Map<String, BusinessRule> allRules);

    /**
     * Results come back as a ProcessDefinitionCopyResults that holds the cloned process and its
     * cloned step campaigns.
     */
    ProcessDefinitionCopyResults cloneTasksAndProcessesWithChangedNames(Campaign task, Map<String, Campaign> tasks,
            Function<String, String> changeName);

    Campaign copyTask(String taskUuid, Campaign task);

}
