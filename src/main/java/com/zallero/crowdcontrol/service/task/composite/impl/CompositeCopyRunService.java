/*
 * Builds a new draft composite run from an existing one. copyRun starts from createRun, which
 * supplies identity, types and statuses, and then carries over the origin's title, tags, cleaned
 * campaign structure, block size, schema, force-complete and SLA settings, question and mix
 * strategy. The description goes through copyRunDescription, which clones and resets it and
 * rewrites gold files and run estimate JSON so that they are keyed by step campaign UUID. Fields
 * not set here stay at whatever a new Run has.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.crowdcontrol.service.task.composite.ICompositeCopyRunService;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.CampaignStructureUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CompositeCopyRunService implements ICompositeCopyRunService {

    private static final Logger logger = LoggerFactory.getLogger(CompositeCopyRunService.class);

    @Override
    public Run copyRun(Run originRun) {
        // The empty description that createRun sets is replaced below by the result of
        // copyRunDescription.
        Run cloneRun = createRun();
        cloneRun.setTitle(originRun.getTitle());
        cloneRun.setTags(originRun.getTags());
        // Only the campaign passes through CampaignStructureUtils.cleanCampaignStructure; the
        // other fields are assigned the origin's values as returned.
        cloneRun.setCampaign(CampaignStructureUtils.cleanCampaignStructure(originRun.getCampaign()));
        cloneRun.setBlockSize(originRun.getBlockSize());
        cloneRun.setDescription(copyRunDescription(originRun));
        cloneRun.setFieldSchema(originRun.getFieldSchema());
        cloneRun.setForceComplete(originRun.getForceComplete());
        cloneRun.setForceCompletePercent(originRun.getForceCompletePercent());
        cloneRun.setForceCompleteIdleTime(originRun.getForceCompleteIdleTime());
        cloneRun.setSlaRequirement(originRun.getSlaRequirement());
        cloneRun.setQuestion(originRun.getQuestion());
        cloneRun.setMixStrategy(originRun.getMixStrategy());
        return cloneRun;
    }

    /**
     * Each copy gets a newly generated UUID, composite executing type, simple run type, DRAFT for
     * both run and business process status, and the current time as its start date.
     */
    private Run createRun() {
        Run run = new Run();
        run.setUuid(UUIDUtils.generateUUID());
        run.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        run.setRunType(RunTypeEnum.SIMPLE);
        run.setStatus(RunStatusEnum.DRAFT);
        run.setBusinessProcessStatus(BusinessProcessStatusEnum.DRAFT);
        run.setStartDate(new Date());
        run.setDescription(new RunDescription());
        return run;
    }

    /**
     * An origin without a description yields a new empty one; otherwise a clone is reset to no
     * snapshot type, not paused and automation NONE, so the copy starts unpaused and without
     * automation.
     */
    private RunDescription copyRunDescription(Run originRun) {
        RunDescription description = originRun.getDescription();
        if (description != null) {
            description = description.clone();
            description.setSnapshotType(null);
            description.setPaused(false);
            description.setAutomationType(RunAutomationType.NONE);
            Map<String, Long> map;
            try {
                map = GsonUtils.GSON.fromJson(description.getGoldFiles(), GsonUtils.TYPE_MAP_STRING_LONG);
            } catch (JsonSyntaxException e) {
                // legacy gold files format: rebuild the map keyed by step campaign uuid
                logger.trace("JSON syntax exception", e);
                map = new HashMap<>();
                // Gold file indexes count from 1 because i is incremented before the lookup; for
                // example, steps A and B with getGoldFileId(1)=7 and getGoldFileId(2)=null give
                // {A:7}, and ids that are null or not positive are skipped.
                int i = 0;
                for (CampaignMap campaignMap : originRun.getCampaign().getNonDeletedCampaignMaps()) {
                    i++;
                    Long fileId = description.getGoldFileId(i);
                    if (fileId != null && fileId > 0) {
                        map.put(campaignMap.getCampaign().getUuid(), fileId);
                    }
                }
                // The rebuilt map replaces the string that failed to parse, so the copy carries
                // the UUID-keyed form.
                description.setGoldFiles(GsonUtils.GSON.toJson(map));
            }
            Map<String, RunEstimatesModel> runEstimates = GsonUtils.GSON.fromJson(description.getJsonRunEstimates(),
                new TypeToken<Map<String, RunEstimatesModel>>() {
                }.getType());
            // If parsing yields no map, the estimates JSON is left as it is.
            if (runEstimates != null) {
                // An estimate under the empty key is moved to the UUID of the origin campaign
                // map's campaign; for example, {"": m} becomes {uuid: m}. This is the opposite
                // move to the one in createRunDescription of CompositeTaskExecutionService, and
                // the JSON is rewritten only when such an entry existed.
                RunEstimatesModel estimatesModel = runEstimates.remove("");
                if (estimatesModel != null) {
                    runEstimates.put(originRun.getCampaignMap().getCampaign().getUuid(), estimatesModel);
                    description.setJsonRunEstimates(GsonUtils.GSON.toJson(runEstimates));
                }
            }
        } else {
            description = new RunDescription();
        }
        return description;
    }

}
