/*
 * Works out, without changing anything, what overwriting one campaign with another would do, and
 * returns it as an OverwriteDelta. Composite campaigns go through a process match of their steps.
 * Runs on removed steps are marked for deletion, runs on matched steps are paired with their new
 * step, drafts are moved to the new campaign, and both kinds of schedules are repointed. Other
 * campaigns only have their active runs moved to the replacement.
 */
package com.zallero.requester.service.project.overwrite.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.project.IProcessMatchingService;
import com.zallero.requester.service.project.dto.ProcessMatch;
import com.zallero.requester.service.project.overwrite.IOverwriteDeltaCalculationService;
import com.zallero.requester.service.project.overwrite.OverwriteDelta;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.schedule.IMachineCampaignScheduleService;
import com.zallero.requester.service.schedule.IScheduledUploadRequirementService;
import com.google.common.collect.BiMap;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OverwriteDeltaCalculationService implements IOverwriteDeltaCalculationService {
    
    private static final Logger logger = LoggerFactory.getLogger(OverwriteDeltaCalculationService.class);
    
    @Autowired
    private IProcessMatchingService matchingService;
    
    @Autowired
    private IRunService runService;
    
    @Autowired
    private ICampaignMapService campaignMapService;
    
    @Autowired
    private IScheduledUploadRequirementService scheduleService;
    @Autowired
    private IMachineCampaignScheduleService machineScheduleService;
    
    @Override
    public OverwriteDelta calculateDelta(Campaign overwrittenCampaign, Campaign replacementCampaign) {
        OverwriteDelta delta;
        // Only the overwritten campaign is checked; the replacement's kind is not looked at here.
        if (overwrittenCampaign.isComposite()) {
            delta = calculateBPDelta(overwrittenCampaign, replacementCampaign);
        } else {
            delta = calculateTaskDelta(overwrittenCampaign, replacementCampaign);
        }
        return delta;
    }

    private OverwriteDelta calculateBPDelta(Campaign overwrittenCampaign, Campaign replacementCampaign) {
        // The delta is built around the match first because the run lookups below read the removed
        // steps and the step mapping from it.
        ProcessMatch processMatch = matchingService.matchProcesses(overwrittenCampaign, replacementCampaign);
        OverwriteDelta delta = new OverwriteDelta(processMatch);
        addDeletedRuns(delta);
        addSwitchedSteps(delta);
        addDrafts(delta, overwrittenCampaign, replacementCampaign);
        Map<ScheduledUploadRequirement, Campaign> switchedSchedules = findSwitchedSchedules(overwrittenCampaign, replacementCampaign);
        delta.switchSchedules(switchedSchedules);
        Map<MachineCampaignSchedule, Long> machineSchedules = findSwitchedMachineSchedules(overwrittenCampaign, replacementCampaign);
        delta.switchMachineSchedules(machineSchedules);
        return delta;
    }

    /**
     * Every upload schedule of the old campaign is paired with the replacement; when none are
     * found, the delta gets an empty map.
     */
    private Map<ScheduledUploadRequirement, Campaign> findSwitchedSchedules(Campaign overwrittenCampaign, Campaign replacementCampaign) {
        Map<ScheduledUploadRequirement, Campaign> res = new HashMap<>();
        List<ScheduledUploadRequirement> schedules = scheduleService.findByCampaign(overwrittenCampaign);
        for (ScheduledUploadRequirement schedule : schedules) {
            res.put(schedule, replacementCampaign);
        }
        return res;
    }
    
    /**
     * Works the same way as for upload schedules, but by campaign id, since machine schedules are
     * looked up and stored by id.
     */
    private Map<MachineCampaignSchedule, Long> findSwitchedMachineSchedules(Campaign overwrittenCampaign, Campaign replacementCampaign) {
        Map<MachineCampaignSchedule, Long> res = new HashMap<>();
        List<MachineCampaignSchedule> schedules = machineScheduleService.findByCampaignId(overwrittenCampaign.getId());
        for (MachineCampaignSchedule schedule : schedules) {
            res.put(schedule, replacementCampaign.getId());
        }
        return res;
    }
    
    private void addDeletedRuns(OverwriteDelta delta) {
        ProcessMatch processMatch = delta.getProcessMatch();
        Set<String> removedSteps = processMatch.getRemovedSteps();
        List<Run> runsOnRemovedSteps = runService.findRunsOfActiveBPsByStepUuids(removedSteps);
        for (Run run : runsOnRemovedSteps) {
            delta.deletedStepRun(run);
        }
        logger.debug("Found {} step runs for deletion during overwrite", delta.getDeletedStepRuns().size());
    }

    private void addSwitchedSteps(OverwriteDelta delta) {
        ProcessMatch processMatch = delta.getProcessMatch();
        BiMap<String, String> mapping = processMatch.getCampaignMapMapping();
        // Keys of the mapping are old step uuids, so runs are found on the old steps and each
        // run's own step uuid picks its new one; for example, a run on step s1 with mapping s1 to
        // t7 is paired with the CampaignMap loaded for t7.
        List<Run> switchedStepRuns = runService.findRunsOfActiveBPsByStepUuids(mapping.keySet());
        for (Run run : switchedStepRuns) {
            String campaignMapUuid = run.getCampaignMap().getUuid();
            String newUuid = mapping.get(campaignMapUuid);
            CampaignMap campaignMap = campaignMapService.getByUUID(newUuid);
            delta.switchedStepRun(run, campaignMap);
        }
        logger.debug("Found {} active step runs for step switch during overwrite", delta.getSwitchedStepRuns().size());
    }
    
    private void addDrafts(OverwriteDelta delta, Campaign overwrittenCampaign, Campaign replacementCampaign) {
        // Drafts are found by status alone among the old campaign's runs, and all point to the
        // replacement campaign rather than to a step.
        List<Run> draftRuns = runService.findCampaignRuns(overwrittenCampaign.getId(), 
                null, null, EnumSet.of(RunStatusEnum.DRAFT));
        for (Run run : draftRuns) {
            delta.switchDraftBp(run, replacementCampaign);
        }
    }

    private OverwriteDelta calculateTaskDelta(Campaign overwrittenCampaign, Campaign replacementCampaign) {
        ProcessMatch processMatch = new ProcessMatch();
        OverwriteDelta delta = new OverwriteDelta(processMatch); // empty process match
        
        // Only active runs are moved for a task; drafts and schedules are not collected on this
        // path, so a task delta holds just switched single runs.
        List<Run> activeSingleRuns = runService.findActiveRunsByCampaign(overwrittenCampaign.getId());
        for (Run run : activeSingleRuns) {
            delta.switchSingleRun(run, replacementCampaign);
        }
        logger.debug("Added {} runs for switch to new campaign '{}' version",
                activeSingleRuns.size(), replacementCampaign.getTitle());
        return delta;
    }

}
