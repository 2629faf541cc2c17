/*
 * Moves a run from its campaign to another one and saves it. The three public entry points differ
 * in how they prepare the run. A single-campaign run maps its own campaign uuid to the new one, a
 * step run gets a merged step description map, and a draft gets the new step description text
 * outright. All of them then pass an old-to-new campaign uuid index to switchRunCampaign, which
 * rewrites the mapping texts, sets campaign and step, refreshes the question, informs the worker
 * activity log service and saves.
 */
package com.zallero.requester.service.project.overwrite.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.project.dto.ProcessMatch;
import com.zallero.requester.service.project.overwrite.IRunCampaignSwitchService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.util.BusinessProcessJsonUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunCampaignSwitchService implements IRunCampaignSwitchService {
    
    private static final Logger logger = LoggerFactory.getLogger(RunCampaignSwitchService.class);

    @Autowired
    private IRunService runService;
    
    @Autowired
    private IWorkerActivityLogService walService;
    
    @Autowired
    private ICampaignMapService campaignMapService;
    
    @Autowired
    private ImportLog importLog;

    @Override
    public Run switchSingleCampaignRun(Run run, Campaign newCampaign) {
        // Only single campaigns are accepted; anything else fails with IllegalArgumentException
        // before the run is touched.
        Preconditions.checkArgument(newCampaign.isSingle(), 
                "Invoked with not single campaign '%s'", newCampaign.getTitle());
        // The index has exactly one entry, from the run's current campaign uuid to the new one,
        // and the step passed on is null.
        Map<String, String> replacedStepIndex = ImmutableMap.of(
                run.getCampaign().getUuid(), newCampaign.getUuid());
        return switchRunCampaign(run, newCampaign, replacedStepIndex, null);
    }
    
    @Override
    public Run switchBpStep(Run run, CampaignMap newStep, ProcessMatch processMatch, String stepDescription) {
        Preconditions.checkArgument(newStep != null, "New step was not passed for run '%s'", run.getUuid());
        Map<String, String> replacedStepIndex = createOldNewCampaignUuidIndex(processMatch);
        Map<String, StepDescription> newStepDescription = BusinessProcessJsonUtils.getStepDescriptionMap(stepDescription);
        Map<String, StepDescription> updatedStepDescription = switchStepDescription(run, replacedStepIndex, processMatch, newStepDescription);
        run.getDescription().setStepDescriptionMap(updatedStepDescription);
        // The run's campaign becomes the parent of the new step, and the step itself is stored as
        // the run's step.
        return switchRunCampaign(run, newStep.getParent(), replacedStepIndex, newStep);
    }
    
    @Override
    public Run switchBpDraft(Run run, Campaign newCampaign, ProcessMatch processMatch, String stepDescription) {
        // Unlike a step run, a draft's step descriptions are replaced by the new text rather than
        // merged.
        run.getDescription().setStepDescription(stepDescription);
        importLog.logInfo(logger, "Draft run '%s' was switched to campaign #%d",
                run.getUuid(), newCampaign.getId());
        
        Map<String, String> replacedStepIndex = createOldNewCampaignUuidIndex(processMatch);
        return switchRunCampaign(run, newCampaign, replacedStepIndex, null);
    }
    
    private Map<String, StepDescription> switchStepDescription(Run run, Map<String, String> replacedStepIndex,
            ProcessMatch processMatch, Map<String, StepDescription> newSteps) {
        // Only campaigns whose uuid actually changes are renamed; entries that map a uuid to
        // itself are left out here and are handled when the added steps are filtered.
        Map<String, String> replacedCampaignUuids = replacedStepIndex.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(entry.getValue()))
            .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));
        Set<String> removedCampaignUuids = getRemovedCampaignUuids(processMatch, replacedCampaignUuids);
        
        // For example, take index {A to A2, B to B}, removed step campaign C, current map {A, B,
        // C} and new map {A2, B, D}. The current map becomes {B, A2}, with the A description
        // re-keyed; then only D is added, giving {B, A2, D}. Existing descriptions win over new
        // ones for the same key.
        Map<String, StepDescription> res = updateReplacedStepCampaignUuids(run, replacedCampaignUuids, removedCampaignUuids);
        Map<String, StepDescription> addedSteps = getAddedStepDescriptions(newSteps, replacedStepIndex, replacedCampaignUuids, res);
        res.putAll(addedSteps);
        return res;
    }

    private Map<String, StepDescription> getAddedStepDescriptions(Map<String, StepDescription> newSteps,
            Map<String, String> replacedStepIndex, Map<String, String> replacedCampaignUuids,
            Map<String, StepDescription> res) {
        // A new description is added only for a campaign that is neither being renamed, nor
        // unchanged, nor already in the result.
        Map<String, StepDescription> addedSteps = new HashMap<>(newSteps);
        addedSteps.keySet().removeAll(replacedCampaignUuids.keySet());
        Set<String> sameCampaignUuids = replacedStepIndex.entrySet().stream()
            .filter(entry -> entry.getKey().equals(entry.getValue()))
            .map(entry -> entry.getKey())
            .collect(Collectors.toSet());
        addedSteps.keySet().removeAll(sameCampaignUuids);
        addedSteps.keySet().removeAll(res.keySet());
        return addedSteps;
    }

    private Map<String, StepDescription> updateReplacedStepCampaignUuids(Run run,
            Map<String, String> replacedCampaignUuids, Set<String> removedCampaignUuids) {
        Map<String, StepDescription> currentStepDescription = run.getDescription().getStepDescriptionMap();
        // The copy keeps the run's key order, but its values are the same StepDescription
        // instances, so the rename below changes them in place; renamed entries end up after the
        // untouched ones.
        Map<String, StepDescription> res = new LinkedHashMap<>(currentStepDescription);
        res.keySet().removeAll(removedCampaignUuids);
        Map<String, StepDescription> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : replacedCampaignUuids.entrySet()) {
            StepDescription descrToUpdate = res.remove(entry.getKey());
            if (descrToUpdate != null) {
                descrToUpdate.setCampaignUUID(entry.getValue());
                renamed.put(entry.getValue(), descrToUpdate);
            }
        }
        res.putAll(renamed);
        return res;
    }

    private Set<String> getRemovedCampaignUuids(ProcessMatch processMatch,
            Map<String, String> replacedCampaignUuids) {
        Set<String> removedCampaignUuids = new HashSet<>();
        for (String removedStepUuid : processMatch.getRemovedSteps()) {
            String campaignUuid = campaignMapService.getByUUID(removedStepUuid).getCampaign().getUuid();
            removedCampaignUuids.add(campaignUuid);
        }
        // A campaign that is both on a removed step and being renamed is kept and renamed rather
        // than dropped.
        removedCampaignUuids.removeAll(replacedCampaignUuids.keySet());
        return removedCampaignUuids;
    }

    private Map<String, String> createOldNewCampaignUuidIndex(ProcessMatch processMatch) {
        Map<String, String> replacedStepIndex = new HashMap<>();
        // Step uuids are turned into the uuids of their campaigns; if two old steps belong to the
        // same campaign, the one iterated last decides its new uuid.
        for (Map.Entry<String, String> entry : processMatch.getCampaignMapMapping().entrySet()) {
            String oldUuid = campaignMapService.getByUUID(entry.getKey()).getCampaign().getUuid();
            String newUuid = campaignMapService.getByUUID(entry.getValue()).getCampaign().getUuid();
            replacedStepIndex.put(oldUuid, newUuid);
        }
        return replacedStepIndex;
    }

    private Run switchRunCampaign(Run run, Campaign campaign, Map<String, String> replacedStepIndex, CampaignMap step) {
        // The mapping is rewritten before the campaign is set, and the question is read
        // afterwards, since it depends on the new campaign and step.
        switchMapping(run, replacedStepIndex);
        
        run.setCampaign(campaign);
        run.setCampaignMap(step);
        switchRunQuestion(run, campaign, step);
        
        walService.switchRunCampaign(run.getId(), campaign.getId(), campaign.getUuid());
        return runService.save(run);
    }
    
    private void switchMapping(Run run, Map<String, String> replacedStepIndex) {
        String updatedMapping = updateMapping(run.getDescription().getMapping(), replacedStepIndex);
        run.getDescription().setMapping(updatedMapping);
        
        String updatedGoldMapping = updateMapping(run.getDescription().getGoldMapping(), replacedStepIndex);
        run.getDescription().setGoldMapping(updatedGoldMapping);
    }
    
    private String updateMapping(String mapping, Map<String, String> replacedStepIndex) {
        String updatedMapping = mapping;
        // A blank or null mapping is returned as is. The old and new arrays line up because keySet
        // and values of the same unchanged map iterate in the same order; for example, {A to A2}
        // turns every A in the text into A2.
        if (StringUtils.isNotBlank(mapping)) {
            // All old uuids are replaced in one pass, so a new uuid that is also an old one is not
            // replaced again.
            updatedMapping = StringUtils.replaceEach(mapping, replacedStepIndex.keySet().toArray(new String[0]),
                    replacedStepIndex.values().toArray(new String[0]));
        }
        return updatedMapping;
    }

    private void switchRunQuestion(Run run, Campaign campaign, CampaignMap step) {
        // Only human tasks get a question here; a single campaign supplies it directly, otherwise
        // it comes from the campaign of the given step.
        if (run.isHumanTask()) {
            if (campaign.isSingle()) {
                run.setQuestion(campaign.getQuestion());
            } else {
                run.setQuestion(step.getCampaign().getQuestion());
            }
        }
    }

}
