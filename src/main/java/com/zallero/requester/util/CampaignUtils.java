package com.zallero.requester.util;

import com.zallero.dorsadex.utils.CampaignStructureUtils;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.utils.UUIDUtils;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for composite campaigns and their structure XML (an mxGraph model whose cells carry a "type" attribute:
 * "human_task" and "machine_task" cells name their task by "taskUUID" and their step by "campaignMapUUID", "rule"
 * cells name their business rule by "ruleUUID").
 */
public final class CampaignUtils {

    private static final String TYPE = "type";
    private static final String RULE_TYPE = "rule";
    private static final String HUMAN_TASK_TYPE = "human_task";
    private static final String TASK_UUID = "taskUUID";
    private static final String RULE_UUID = "ruleUUID";
    private static final String CAMPAIGN_MAP_UUID = "campaignMapUUID";
    private static final String AUTOMATED_CAMPAIGN_UUID = "automatedCampaignUUID";
    private static final int DEFAULT_BLOCK_SIZE = 1;

    private CampaignUtils() {
    }

    /**
     * UUIDs of the business rules of the structure's rule cells.
     */
    public static Set<String> getRuleUUIDsFromStructure(String structureXml) {
        Set<String> result = new LinkedHashSet<>();
        for (mxCell cell : getCells(structureXml)) {
            // The constant is compared first, so a cell without a type attribute simply does not
            // match.
            if (RULE_TYPE.equals(cell.getAttribute(TYPE))) {
                addIfNotBlank(result, cell.getAttribute(RULE_UUID));
            }
        }
        return result;
    }

    /**
     * UUIDs of the campaigns of the structure's human and machine task cells.
     */
    public static Set<String> getTaskUUIDsFromStructure(String structureXml) {
        Set<String> result = new LinkedHashSet<>();
        for (mxCell cell : getCells(structureXml)) {
            // Which cells count as tasks is left to CampaignStructureUtils.isTaskCell; the
            // human-only method below compares the type attribute instead.
            if (CampaignStructureUtils.isTaskCell(cell)) {
                addIfNotBlank(result, cell.getAttribute(TASK_UUID));
            }
        }
        return result;
    }

    /**
     * UUIDs of the campaigns of the structure's human task cells.
     */
    public static Set<String> getHumanTaskUUIDsFromStructure(String structureXml) {
        Set<String> result = new LinkedHashSet<>();
        for (mxCell cell : getCells(structureXml)) {
            if (HUMAN_TASK_TYPE.equals(cell.getAttribute(TYPE))) {
                addIfNotBlank(result, cell.getAttribute(TASK_UUID));
            }
        }
        return result;
    }

    /**
     * UUIDs of the steps (campaign maps) of the structure's task cells.
     */
    public static Set<String> getCampaignMapUUIDsFromStructure(String structureXml) {
        Set<String> result = new LinkedHashSet<>();
        for (mxCell cell : getCells(structureXml)) {
            if (CampaignStructureUtils.isTaskCell(cell)) {
                addIfNotBlank(result, cell.getAttribute(CAMPAIGN_MAP_UUID));
            }
        }
        return result;
    }

    /**
     * The campaigns of the composite's human task steps that have no automated campaign.
     */
    public static Set<Campaign> getNotAutomatedHumanCampaigns(Campaign compositeCampaign) {
        Set<String> stepUuids = new LinkedHashSet<>();
        for (mxCell cell : getCells(compositeCampaign.getCompositeStructureXml())) {
            // A step counts as automated when the attribute is non-empty, so an automated UUID of
            // only spaces still excludes it.
            if (HUMAN_TASK_TYPE.equals(cell.getAttribute(TYPE))
                    && StringUtils.isEmpty(cell.getAttribute(AUTOMATED_CAMPAIGN_UUID))) {
                addIfNotBlank(stepUuids, cell.getAttribute(CAMPAIGN_MAP_UUID));
            }
        }
        Set<Campaign> result = new LinkedHashSet<>();
        if (compositeCampaign.getCampaignMaps() != null) {
            for (CampaignMap campaignMap : compositeCampaign.getCampaignMaps()) {
                // Steps are matched by their UUID, and steps without a campaign are skipped. The
                // same campaign object reached through several steps is kept once.
                if (stepUuids.contains(campaignMap.getUuid()) && campaignMap.getCampaign() != null) {
                    result.add(campaignMap.getCampaign());
                }
            }
        }
        return result;
    }

    /**
     * The block size of a human campaign's question, 1 for other campaigns.
     */
    public static Integer getBlockSize(Campaign campaign) {
        // Human campaigns without a question also get 1.
        if (campaign != null && campaign.isHuman() && campaign.getQuestion() != null) {
            return campaign.getQuestion().getBlockSize();
        }
        return DEFAULT_BLOCK_SIZE;
    }

    /**
     * Adds a step running the step campaign under the business rule to the composite campaign.
     */
    public static CampaignMap addComposite(Campaign compositeCampaign, Campaign stepCampaign, BusinessRule businessRule,
            Integer blockSize, Integer stepIndex, String tags) {
        CampaignMap campaignMap = new CampaignMap();
        // A fresh UUID on every call, so calling twice adds two steps.
        campaignMap.setUuid(UUIDUtils.generateUUID());
        campaignMap.setParent(compositeCampaign);
        campaignMap.setCampaign(stepCampaign);
        campaignMap.setBusinessRule(businessRule);
        campaignMap.setBlockSize(blockSize);
        // A null index leaves the step index that CampaignMap starts with.
        if (stepIndex != null) {
            campaignMap.setStepIndex(stepIndex);
        }
        campaignMap.setTags(tags);
        // The composite's map list must be non-null and modifiable. The step is appended and also
        // points back to the composite as its parent.
        compositeCampaign.getCampaignMaps().add(campaignMap);
        return campaignMap;
    }

    private static Iterable<mxCell> getCells(String structureXml) {
        Set<mxCell> cells = new LinkedHashSet<>();
        // Blank XML gives no cells, without parsing.
        if (StringUtils.isBlank(structureXml)) {
            return cells;
        }
        mxGraphModel model = MxGraphUtil.xmlToGraphModel(structureXml);
        for (Object cell : model.getCells().values()) {
            // Only mxCell values are kept, in the order the model's cell map yields them.
            if (cell instanceof mxCell) {
                cells.add((mxCell) cell);
            }
        }
        return cells;
    }

    private static void addIfNotBlank(Set<String> set, String value) {
        // Blank attributes are skipped, so no set holds an empty or whitespace UUID.
        if (StringUtils.isNotBlank(value)) {
            set.add(value);
        }
    }
}
