/*
 * Carries out a precomputed OverwriteDelta in a fixed order. Runs on removed steps are queued for
 * deletion by saving DELETE run action events. Step runs, single runs and drafts are then handed
 * to the run switch service, and finally upload and machine schedules are repointed and saved.
 * Every change is written to the import log. Nothing is recalculated here, so the delta must come
 * from the calculation service for the same pair of campaigns.
 */
package com.zallero.requester.service.project.overwrite.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.event.RunAction;
import com.zallero.requester.model.event.RunActionEvent;
import com.zallero.requester.service.project.overwrite.IOverwriteDeltaApplicationService;
import com.zallero.requester.service.project.overwrite.IRunCampaignSwitchService;
import com.zallero.requester.service.project.overwrite.OverwriteDelta;
import com.zallero.requester.service.run.IRunActionEventService;
import com.zallero.requester.service.schedule.IMachineCampaignScheduleService;
import com.zallero.requester.service.schedule.IScheduledUploadRequirementService;
import com.zallero.requester.service.xml.ImportLog;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OverwriteDeltaApplicationService implements IOverwriteDeltaApplicationService {
    
    private static final Logger logger = LoggerFactory.getLogger(OverwriteDeltaApplicationService.class);
    
    @Autowired
    private IRunCampaignSwitchService switchService;
    
    @Autowired
    private ImportLog importLog;
    
    @Autowired
    private IRunActionEventService runEventService;
    @Autowired
    private IScheduledUploadRequirementService scheduleService;
    @Autowired
    private IMachineCampaignScheduleService machineScheduleService;
    
    @Override
    public void applyDelta(OverwriteDelta delta, String stepDescription, String username) {
        // Runs are not removed directly here; only a DELETE event naming the user is stored for
        // each one.
        for (Run run : delta.getDeletedStepRuns()) {
            RunActionEvent event = new RunActionEvent(run.getId(), RunAction.DELETE, username);
            runEventService.save(event);
            importLog.logInfo(logger,"Run '%s' was scheduled for deletion during overwrite by '%s'", run.getUuid(), username);
        }
        
        // Each run moves to its mapped step; the shared process match and the new step description
        // text let the switch service rewrite campaign uuids in the run's mapping and step
        // descriptions.
        for(Map.Entry<Run, CampaignMap> entry : delta.getSwitchedStepRuns().entrySet()) {
            Run run = entry.getKey();
            CampaignMap newStep = entry.getValue();
            importLog.logInfo(logger,"Switching run '%s' to step '%s'", run.getUuid(), newStep.getUuid());
            switchService.switchBpStep(run, newStep, delta.getProcessMatch(), stepDescription);
        }
        
        // Single runs need no process match; their own campaign uuid is the only one replaced.
        for(Map.Entry<Run, Campaign> entry : delta.getSwitchedSingleRuns().entrySet()) {
            Run run = entry.getKey();
            Campaign newCampaign = entry.getValue();
            switchService.switchSingleCampaignRun(run, newCampaign);
            importLog.logInfo(logger,"Switching single run '%s' to campaign '%s'", run.getUuid(), newCampaign.getUuid());
        }
        
        // Drafts get the whole new step description text rather than a merged one; their mappings
        // are then rewritten with the process match.
        for(Map.Entry<Run, Campaign> entry : delta.getSwitchedBpDrafts().entrySet()) {
            Run run = entry.getKey();
            Campaign newCampaign = entry.getValue();
            switchService.switchBpDraft(run, newCampaign, delta.getProcessMatch(), stepDescription);
            importLog.logInfo(logger,"Switching draft BP '%s' to campaign '%s'", run.getUuid(), newCampaign.getUuid());
        }
        
        // Schedules hold the Campaign object itself, so the new campaign is set and each schedule
        // is saved one by one.
        for(Map.Entry<ScheduledUploadRequirement, Campaign> entry : delta.getSwitchedSchedules().entrySet()) {
            ScheduledUploadRequirement schedule = entry.getKey();
            Campaign newCampaign = entry.getValue();
            schedule.setCampaign(newCampaign);
            scheduleService.save(schedule);
            importLog.logInfo(logger,"Switching schedule '%s' to new campaign '%s' version", schedule.getName(), newCampaign.getTitle());
        }
        
        // Machine schedules store only a campaign id, which is why the delta keeps Long values for
        // them.
        for(Map.Entry<MachineCampaignSchedule, Long> entry : delta.getSwitchedMachineSchedules().entrySet()) {
            MachineCampaignSchedule machineSchedule = entry.getKey();
            Long campaignId = entry.getValue();
            machineSchedule.setCampaignId(campaignId);
            machineScheduleService.save(machineSchedule);
            importLog.logInfo(logger,"Switching machine schedule %d to new campaign version", machineSchedule.getId(), campaignId);
        }
    }

}
