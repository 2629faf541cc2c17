/*
 * Works on campaign structure XML parsed into mxGraph models. Cells are classified by their "type"
 * attribute as human task, machine task or link. cleanCampaignStructure passes a composite
 * campaign's XML to removeProgressInfoFromStructureXml. That method parses the XML, removes fill
 * colour styles and run-progress attributes from task and link cells, and serialises the model
 * again. Other helpers index task cells by their campaignMapUUID attribute, or use XMLUnit to
 * report whether two structure XMLs differ beyond whitespace.
 */
package com.zallero.dorsadex.utils;

import com.zallero.requester.model.Campaign;
import com.google.common.base.Joiner;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.builder.Input;
import org.xmlunit.diff.ComparisonControllers;
import org.xmlunit.diff.Diff;

public class CampaignStructureUtils {

    /**
     * The XML is parsed before the emptiness check. For empty input the parsed model is serialised
     * without visiting any cells.
     */
    public static String removeProgressInfoFromStructureXml(String xml) {
        mxGraphModel graphModel = MxGraphUtil.xmlToGraphModel(xml);
        if (!StringUtils.isEmpty(xml)) {
            // Cells are copied into an ordered map before the model's map is cleared and refilled,
            // so the output keeps the original cell order.
            Map<String, Object> cells = new LinkedHashMap<>(graphModel.getCells());
            Map<String, Object> newCells = new LinkedHashMap<>();
            graphModel.getCells().clear();
            for (Map.Entry<String, Object> cellEntry : cells.entrySet()) {
                mxCell cell = (mxCell) cellEntry.getValue();
                if (isTaskCell(cell)) {
                    // Every style token that starts with "fillColor" is dropped from task cells.
                    removeCellStyle(cell, "fillColor");
                    cleanTaskAttributes(cell);
                }
                if (isLinkCell(cell)) {
                    cleanLinkAttributes(cell);
                }
                newCells.put(cellEntry.getKey(), cell);
            }
            graphModel.getCells().putAll(newCells);
        }
        return MxGraphUtil.graphModelToXml(graphModel, false);
    }

    /**
     * Example: "rounded=1;fillColor=#fff;strokeColor=red" becomes "rounded=1;strokeColor=red". The
     * match is on a prefix, and split drops trailing empty tokens, so a trailing ";" is lost. A
     * null or empty style is left as is.
     */
    public static void removeCellStyle(mxCell cell, String styleToRemove) {
        String style = cell.getStyle();
        if (!StringUtils.isEmpty(style)) {
            final String separator = ";";
            List<String> result = new ArrayList<>();
            String[] tokens = style.split(separator);
            for (String token : tokens) {
                if (!token.startsWith(styleToRemove)) {
                    result.add(token);
                }
            }
            String newStyle = Joiner.on(separator).join(result);
            cell.setStyle(newStyle);
        }
    }

    public static Campaign cleanCampaignStructure(Campaign campaign) {
        // The campaign is changed in place and the same instance is returned. Non-composite
        // campaigns and empty XML pass through untouched.
        if (campaign.isComposite() && !StringUtils.isEmpty(campaign.getCompositeStructureXml())) {
            String newXml = removeProgressInfoFromStructureXml(campaign.getCompositeStructureXml());
            campaign.setCompositeStructureXml(newXml);
        }
        return campaign;
    }

    private static void cleanTaskAttributes(mxCell cell) {
        Object element = cell.getValue();
        // Only DOM Element values carry attributes, so cells with any other kind of value are
        // skipped.
        if (element instanceof Element) {
            Element cellElement = (Element) element;
            cellElement.removeAttribute("runUUID");
            cellElement.removeAttribute("totalTasks");
            cellElement.removeAttribute("completedTasks");
            cellElement.removeAttribute("status");
        }
    }

    private static void cleanLinkAttributes(mxCell cell) {
        Object element = cell.getValue();
        if (element instanceof Element) {
            Element cellElement = (Element) element;
            cellElement.removeAttribute("totalRecords");
        }
    }

    private static boolean isHumanTaskCell(mxCell cell) {
        return cell != null && "human_task".equals(cell.getAttribute("type"));
    }

    public static boolean isMachineTaskCell(mxCell cell) {
        return cell != null && "machine_task".equals(cell.getAttribute("type"));
    }

    public static boolean isTaskCell(mxCell cell) {
        return isHumanTaskCell(cell) || isMachineTaskCell(cell);
    }

    public static boolean isLinkCell(mxCell cell) {
        return cell != null && "link".equals(cell.getAttribute("type"));
    }

    /**
     * Maps each machine task's campaignMapUUID to its taskUUID. If two cells share a step UUID,
     * the later one in iteration order wins.
     */
    public static Map<String, String> getMachineTaskStepIndex(mxGraphModel model) {
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, Object> cellEntry : model.getCells().entrySet()) {
            mxCell cell = (mxCell) cellEntry.getValue();
            if (isMachineTaskCell(cell)) {
                String stepUuid = cell.getAttribute("campaignMapUUID");
                String taskUuid = cell.getAttribute("taskUUID");
                res.put(stepUuid, taskUuid);
            }
        }
        return res;
    }

    /**
     * Like getMachineTaskStepIndex, but it parses raw XML, covers human tasks too, and maps each
     * step UUID to the task's name attribute.
     */
    public static Map<String, String> indexTaskNamesByStepUuid(String structureXml) {
        mxGraphModel model = MxGraphUtil.xmlToGraphModel(structureXml);
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, Object> cellEntry : model.getCells().entrySet()) {
            mxCell cell = (mxCell) cellEntry.getValue();
            if (isTaskCell(cell)) {
                String stepUuid = cell.getAttribute("campaignMapUUID");
                String taskUuid = cell.getAttribute("name");
                res.put(stepUuid, taskUuid);
            }
        }
        return res;
    }

    /**
     * Similar documents count as equal, and whitespace is ignored and normalised. Comparison stops
     * at the first difference, because only a yes or no answer is needed.
     */
    public static boolean hasDifferences(String structureXmlA, String structureXmlB) {
        Diff xmlDiff = DiffBuilder.compare(Input.fromString(structureXmlA)).withTest(Input.fromString(structureXmlB))
                .checkForSimilar()
                .ignoreWhitespace()
                .withComparisonController(ComparisonControllers.StopWhenDifferent)
                .normalizeWhitespace()
                .build();
        return xmlDiff.hasDifferences();
    }
}
