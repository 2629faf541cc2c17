package com.zallero.crowdcontrol.workflow.designer.util;

import com.zallero.crowdcontrol.workflow.designer.model.GraphModel;
import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.google.common.collect.Lists;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxICell;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.util.ReflectionUtils;
import org.w3c.dom.Element;

/**
 * Utility for work with Workflow Designer structure.
 *
 */
public class WorkflowDesignerUtil {

	/**
	 * Static helpers only; no instances.
	 */
	private WorkflowDesignerUtil() {

	}

	/**
	 * Get task UUID from mxCell.
	 *
	 * @param task
	 *            mxCell cell.
	 * @return task UUID from mxCell.
	 */
	public static String getTaskUUID(mxCell task) {
		return task.getAttribute("taskUUID");
	}

	/**
	 * Get Campaign Map UUID from mxCell.
	 *
	 * @param task
	 *            task element.
	 * @return Campaign Map UUID from mxCell.
	 */
	public static String getCampaignMapUUID(mxCell task) {
		return task.getAttribute("campaignMapUUID");
	}

	/**
	 * Get campaign map uuids to previous tasks.
	 * 
	 * @param cell
	 *            - cell from workflow designer.
	 * @return campaign map uuids to previous tasks.
	 */
	public static List<String> getFromCampaignMapUUIDs(mxCell cell) {
		// Task and sub-end cells carry their own campaign map UUID; other cells, such as rules,
		// collect the UUIDs of the sources of all incoming edges.
		if (isTaskCell(cell) || isSubEndCell(cell)) {
			return Collections.singletonList(getCampaignMapUUID(cell));
		}

		List<String> campaignMapUuids = Lists.newArrayList();
		for (int linkIndex = 0; linkIndex < cell.getEdgeCount(); linkIndex++) {
			mxICell link = cell.getEdgeAt(linkIndex);
			// Identity comparison: only edges that end at this cell count as incoming.
			if (getLinkTarget(link) == cell) {
				mxCell linkSource = getLinkSource(link);
				campaignMapUuids.add(getCampaignMapUUID(linkSource));
			}
		}
		return campaignMapUuids;
	}

	/**
	 * Get rule uuid from rule.
	 *
	 * @param rule
	 *            rule element.
	 * @return rule uuid.
	 */
	public static String getRuleUUID(mxCell rule) {
		return rule.getAttribute("ruleUUID");
	}

	/**
	 * Get Automated Campaign UUID from mxCell.
	 *
	 * @param cell
	 *            mxCell cell.
	 * @return Automated Campaign UUID from mxCell.
	 */
	public static String getAutomatedCampaignUUID(mxCell cell) {
		return cell.getAttribute("automatedCampaignUUID");
	}

	/**
	 * Set automated campaign UUID to mxCell.
	 *
	 * @param cell
	 *            mxCell cell.
	 * @param campaignUUID
	 *            campaign UUID.
	 */
	public static void setAutomatedCampaignUUID(mxCell cell, String campaignUUID) {
		cell.setAttribute("automatedCampaignUUID", campaignUUID);
	}

	/**
	 * Is task streamed?
	 *
	 * @param cell
	 *            task element.
	 * @return "<code>true</code>" if task is streamed.
	 */
	public static boolean isStreamed(mxCell cell) {
		String attribute = cell.getAttribute("streamed");
		return Boolean.parseBoolean(attribute);
	}

	/**
	 * Get tracking started from sub start cell.
	 *
	 * @param cell
	 *            sub start cell.
	 * @return "<code>true</code>" if tracking started on task.
	 */
	public static boolean isTrackingStartedSTP(mxCell cell) {
		String attribute = cell.getAttribute("startTrack");
		return Boolean.parseBoolean(attribute);
	}

	/**
	 * Get sub step excluded from sub start cell.
	 *
	 * @param cell
	 *            sub start cell.
	 * @return "<code>true</code>" if step excluded.
	 */
	public static boolean isStepExcludedSTP(mxCell cell) {
		String attribute = cell.getAttribute("isExcluded");
		return Boolean.parseBoolean(attribute);
	}

	/**
	 * Get campaign UUID by compositeStructureXml and campaignMapUuid.
	 *
	 * @param bpStructureXml
	 *            com.mxgraph generated xml.
	 * @param campaignMapUuid
	 *            Campaign Map UUID.
	 * @return campaign UUID.
	 */
	public static String getCampaignUuidByCampaignMapUuid(String bpStructureXml,
			String campaignMapUuid) {
		mxGraphModel model = MxGraphUtil.xmlToGraphModel(bpStructureXml);
		// Returns null when the XML cannot be turned into a model or when no task cell carries the
		// given campaign map UUID.
		if (model == null) {
			return null;
		}
		Map<String, Object> cellsMap = model.getCells();
		for (Object object : cellsMap.values()) {
			mxCell cell = (mxCell) object;
			if (WorkflowDesignerUtil.isTaskCell(cell)) {
				String stepUuid = WorkflowDesignerUtil.getCampaignMapUUID(cell);
				// Called on the argument, so a null campaignMapUuid throws here unless the model
				// holds no task cells.
				if (campaignMapUuid.equals(stepUuid)) {
					return WorkflowDesignerUtil.getTaskUUID(cell);
				}
			}
		}
		return null;
	}

	/**
	 * Get name from mxCell.
	 *
	 * @param cell
	 *            mxCell cell.
	 * @return name from mxCell.
	 */
	public static String getName(mxCell cell) {
		return cell.getAttribute("name");
	}

	/**
	 * Get outcome id from mxCell.
	 *
	 * @param link
	 *            mxCell link.
	 * @return outcome id from mxCell.
	 */
	public static String getOutcomeId(mxCell link) {
		return link.getAttribute("outcomeId");
	}

	/**
	 * Is link cell default outcome?
	 *
	 * @param link
	 *            link cell from mxGraph generated xml.
	 * @return "<code>true</code>" if link cell is default outcome.
	 */
	public static boolean isDefaultOutcome(mxCell link) {
		// Any value other than "true" counts as default; a missing attribute makes equals be
		// called on null and throw.
		return !link.getAttribute("conditional").equals("true");
	}

	/**
	 * Is start cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is start cell.
	 */
	public static boolean isStartCell(mxCell cell) {
		return (cell != null) && "start".equals(cell.getAttribute("type"));
	}

	/**
	 * Is end cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is end cell.
	 */
	public static boolean isEndCell(mxCell cell) {
		return (cell != null) && "end".equals(cell.getAttribute("type"));
	}

	/**
	 * Is sub_start cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is sub_start cell.
	 */
	public static boolean isSubStartCell(mxCell cell) {
		return (cell != null) && "sub_start".equals(cell.getAttribute("type"));
	}

	/**
	 * Is sub_end cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is sub_end cell.
	 */
	public static boolean isSubEndCell(mxCell cell) {
		return (cell != null) && "sub_end".equals(cell.getAttribute("type"));
	}

	/**
	 * Is link cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is link.
	 */
	public static boolean isLinkCell(mxCell cell) {
		return (cell != null) && "link".equals(cell.getAttribute("type"));
	}

	/**
	 * Is outcome cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is outcome.
	 */
	public static boolean isOutcomeCell(mxCell cell) {
		// An outcome is a link that leaves a rule or the start cell; links between other cells are
		// plain links.
		return isLinkCell(cell)
				&& (isRuleCell(getLinkSource(cell)) || isStartCell(getLinkSource(cell)));
	}

	/**
	 * Is Approve All cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is approve all.
	 */
	public static boolean isApproveAllLink(mxCell cell) {
		// Matches on the "outcome" attribute, not on "type", so an ApproveAll link also passes
		// isLinkCell.
		return (cell != null) && "ApproveAll".equals(cell.getAttribute("outcome"));
	}

	/**
	 * Is Active Task Cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is active task.
	 */
	public static boolean isActiveTaskCell(mxCell cell) {
		return (cell != null) && "active".equals(cell.getAttribute("status"));
	}

	/**
	 * Is rule cell?
	 *
	 * @param cell
	 *            cell from mxGraph generated xml.
	 * @return "<code>true</code>" if cell is rule.
	 */
	public static boolean isRuleCell(mxCell cell) {
		return (cell != null) && "rule".equals(cell.getAttribute("type"));
	}

	/**
	 * Is Human task element?
	 *
	 * @param cell
	 *            mxCell element.
	 * @return "<code>true</code>" if cell is human task.
	 */
	public static boolean isHumanTaskCell(mxCell cell) {
		return (cell != null)
				&& "human_task".equals(cell.getAttribute("type"));
	}

	/**
	 * Is machine task element?
	 *
	 * @param cell
	 *            mxCell element.
	 * @return "<code>true</code>" if cell is machine task.
	 */
	public static boolean isMachineTaskCell(mxCell cell) {
		return (cell != null)
				&& "machine_task".equals(cell.getAttribute("type"));
	}

	/**
	 * Is machine task or human task element?
	 *
	 * @param cell
	 *            mxCell element.
	 * @return "<code>true</code>" if cell is task.
	 */
	public static boolean isTaskCell(mxCell cell) {
		return isHumanTaskCell(cell) || isMachineTaskCell(cell);
	}

	/**
	 * Is business process cell?
	 *
	 * @param cell
	 *            mxCell cell.
	 * @return "<code>true</code>" if cell is business process.
	 */
	public static boolean isBusinessProcessCell(mxCell cell) {
		return (cell != null)
				&& "business_process".equals(cell.getAttribute("type"));
	}

	/**
	 * Get link outcome source from link.
	 *
	 * @param link
	 *            link from mxGraph generated xml.
	 * @return link outcome source.
	 */
	public static mxCell getLinkSource(mxICell link) {
		// Casts the terminal to mxCell; a null terminal gives null.
		return (mxCell) link.getTerminal(true);
	}

	/**
	 * Get link outcome target.
	 *
	 * @param link
	 *            link from mxGraph generated xml.
	 * @return link outcome target.
	 */
	public static mxCell getLinkTarget(mxICell link) {
		return (mxCell) link.getTerminal(false);
	}

	/**
	 * Get list of previous tasks.
	 *
	 * @param task
	 *            link outcome target.
	 * @return list of task cells.
	 */
	public static Collection<mxCell> getPreviousTasks(mxICell task) {
		// A set, so a task reached through several rules appears only once.
		Collection<mxCell> tasks = new HashSet<mxCell>();
		for (int linkIndex = 0; linkIndex < task.getEdgeCount(); linkIndex++) {
			mxICell link = task.getEdgeAt(linkIndex);
			mxCell previousRule = getLinkSource(link);
			// Assumes the pattern task to rule to this task; the source of each incoming edge is
			// treated as a rule, and its own source task is collected.
			if ((getLinkTarget(link) == task) && (previousRule != null)) {
				mxCell previousTask = getTaskForRule(previousRule);
				if (previousTask != null) {
					tasks.add(previousTask);
				}
			}
		}
		return tasks;
	}

	/**
	 * Get rule UUID for step.
	 *
	 * @param task
	 *            - task cell.
	 * @return If next element is Rule, RuleUUID is get. If next element is
	 *         Outcome, RuleUUID is get from Rule link.
	 */
	public static String getRuleUUIDForStep(mxICell task) {
		// Returns the first match in edge order: an outgoing ApproveAll link gives its own
		// ruleUUID, otherwise any edge whose target is a rule cell.
		for (int linkIndex = 0; linkIndex < task.getEdgeCount(); linkIndex++) {
			mxCell link = (mxCell) task.getEdgeAt(linkIndex);
			if (isApproveAllLink(link) && (getLinkSource(link) == task)) {
				return getRuleUUID(link);
			}
			mxCell linkTarget = getLinkTarget(link);
			if (isRuleCell(linkTarget)) {
				return getRuleUUID(linkTarget);
			}
		}
		return null;
	}

	/**
	 * Get task for rule.
	 *
	 * @param rule
	 *            The rule for the related task.
	 * @return task mxCell.
	 */
	public static mxCell getTaskForRule(mxICell rule) {
		for (int linkIndex = 0; linkIndex < rule.getEdgeCount(); linkIndex++) {
			mxICell link = rule.getEdgeAt(linkIndex);
			mxCell task = getLinkSource(link);
			if ((getLinkTarget(link) == rule) && isTaskCell(task)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Follows outgoing edges from a start cell to the first task, going down through nested
	 * sub-start cells. Returns null if neither is found.
	 */
	public static mxCell getTaskForStart(mxICell start) {
		for (int linkIndex = 0; linkIndex < start.getEdgeCount(); linkIndex++) {
			mxICell link = start.getEdgeAt(linkIndex);
			mxCell task = getLinkTarget(link);
			if ((getLinkSource(link) == start) && isTaskCell(task)) {
				return task;
			}
			if ((getLinkSource(link) == start) && isSubStartCell(task)) {
				return getTaskForStart(task);
			}
		}
		return null;
	}

	/**
	 * Sets the private "name" field of the DOM element by reflection, since DOM has no method to
	 * rename a tag in place. The element's class must declare a field with that name.
	 */
	public static void changeTagName(Element element, String name) {
		Field nameField = ReflectionUtils.findField(element.getClass(), "name");
		ReflectionUtils.makeAccessible(nameField);
		ReflectionUtils.setField(nameField, element, name);
	}

	public static IGraphModel parseCompositeStructureXml(String xml) {
		mxGraphModel model = MxGraphUtil.xmlToGraphModel(xml);
		return parseCompositeStructureXml(model);
	}

	public static IGraphModel parseCompositeStructureXml(mxGraphModel model) {
		GraphModel graphModel = new GraphModel();
		// A null model gives an empty GraphModel instead of null, so callers can iterate without
		// checking.
		if (model == null) {
			return graphModel;
		}
		Map<String, Object> cellsMap = model.getCells();
		for (Object object : cellsMap.values()) {
			mxCell cell = (mxCell) object;
			if (WorkflowDesignerUtil.isLinkCell(cell)) {
				graphModel.addLink(cell);
				// Every link is recorded as a link. Outcome links and ApproveAll links are also
				// recorded as outcomes, and ApproveAll links are recorded once more in their own
				// group.
				if (WorkflowDesignerUtil.isOutcomeCell(cell)) {
					graphModel.addOutcome(cell);
				} else if (WorkflowDesignerUtil.isApproveAllLink(cell)) {
					graphModel.addOutcome(cell);
					graphModel.addApproveAllOutcome(cell);
				}

			} else if (WorkflowDesignerUtil.isRuleCell(cell)) {
				graphModel.addRuleElement(cell);
			} else if (WorkflowDesignerUtil.isTaskCell(cell)) {
				graphModel.addTaskElement(cell);
			} else if (WorkflowDesignerUtil.isStartCell(cell)) {
				graphModel.addStartElement(cell);
			} else if (WorkflowDesignerUtil.isEndCell(cell)) {
				graphModel.addEndElement(cell);
			} else if (WorkflowDesignerUtil.isSubEndCell(cell)) {
				graphModel.addSubEndElement(cell);
			} else if (WorkflowDesignerUtil.isBusinessProcessCell(cell)) {
				graphModel.addBusinessProcessElement(cell);
			}
		}
		return graphModel;
	}

	public static Set<String> getAllTaskCampaignMapUuids(String bpStructureXml) {
		mxGraphModel model = MxGraphUtil.xmlToGraphModel(bpStructureXml);
		return getAllTaskCampaignMapUuids(model);
	}

	public static Set<String> getAllTaskCampaignMapUuids(mxGraphModel model) {
		if (model == null) {
			// Returns an empty set when the XML cannot be parsed. Task cells that share a UUID are
			// merged into one entry.
			return Collections.emptySet();
		}
		Set<String> campaignMapUuids = new HashSet<>();
		Map<String, Object> cellsMap = model.getCells();
		for (Object object : cellsMap.values()) {
			mxCell cell = (mxCell) object;
			if (WorkflowDesignerUtil.isTaskCell(cell)) {
				campaignMapUuids
						.add(WorkflowDesignerUtil.getCampaignMapUUID(cell));
			}
		}
		return campaignMapUuids;
	}

	/**
	 * Pairs task cells by their mxCell id across the two models, mapping the base campaign map
	 * UUID to the other one. A base id missing from the other model maps to null.
	 */
	public static Map<String, String> getCMOldToNewUuidMapping(
			mxGraphModel baseMxGraphModel, mxGraphModel otherMxGraphModel) {

		IGraphModel baseModel = WorkflowDesignerUtil
				.parseCompositeStructureXml(baseMxGraphModel);
		IGraphModel otherModel = WorkflowDesignerUtil
				.parseCompositeStructureXml(otherMxGraphModel);

		Set<mxCell> otherModelTaskElements = otherModel.getTaskElements();
		Map<String, String> id2CampaignMapUuidOtherModel = new HashMap<>();
		for (mxCell cell : otherModelTaskElements) {
			id2CampaignMapUuidOtherModel.put(cell.getId(),
					cell.getAttribute("campaignMapUUID"));
		}

		Set<mxCell> baseModelTaskElements = baseModel.getTaskElements();
		Map<String, String> result = new HashMap<>();
		for (mxCell cell : baseModelTaskElements) {
			result.put(cell.getAttribute("campaignMapUUID"),
					id2CampaignMapUuidOtherModel.get(cell.getId()));
		}
		return result;
	}

	/**
	 * Works the same way as the campaign map mapping, but uses ruleUUID on rule cells.
	 */
	public static Map<String, String> getRuleOldToNewUuidMapping(
			mxGraphModel baseMxGraphModel, mxGraphModel otherMxGraphModel) {

		IGraphModel baseModel = WorkflowDesignerUtil
				.parseCompositeStructureXml(baseMxGraphModel);
		IGraphModel otherModel = WorkflowDesignerUtil
				.parseCompositeStructureXml(otherMxGraphModel);

		Set<mxCell> otherModelRuleElements = otherModel.getRuleElements();
		Map<String, String> id2RuleUuidOtherModel = new HashMap<>();
		for (mxCell cell : otherModelRuleElements) {
			id2RuleUuidOtherModel.put(cell.getId(),
					cell.getAttribute("ruleUUID"));
		}

		Set<mxCell> baseModelRuleElements = baseModel.getRuleElements();
		Map<String, String> result = new HashMap<>();
		for (mxCell cell : baseModelRuleElements) {
			String otherUuid = id2RuleUuidOtherModel.get(cell.getId());
			result.put(cell.getAttribute("ruleUUID"), otherUuid);
		}
		return result;
	}

	/*
	 * Returns parent ids chain for cell with specified campaignMap uuid.
	 */
	public static List<String> getParentIdsChain(String campaignMapUUID, mxGraphModel model) {
		Optional<mxCell> cell = getCellByCampaignMap(campaignMapUUID, model);
		if (cell.isPresent()) {
			return getParentIdsChain(cell.get());
		}
		return Collections.emptyList();
	}

	/**
	 * Ordered from the direct parent up to the root. A cell with no parent gives an empty list.
	 */
	public static List<String> getParentIdsChain(mxCell cell) {
		List<String> result = new ArrayList<>();
		mxICell cellIterator = cell.getParent();
		while (cellIterator != null) {
			result.add(cellIterator.getId());
			cellIterator = cellIterator.getParent();
		}
		return result;
	}

	/**
	 * Returns the first match in map value order, with no type filter, so any cell that carries
	 * the attribute can match.
	 */
	public static Optional<mxCell> getCellByCampaignMap(String campaignMapUUID, mxGraphModel model) {
		return model
				.getCells().values().stream()
				.map(o -> (mxCell)o)
				.filter(c -> campaignMapUUID.equals(WorkflowDesignerUtil.getCampaignMapUUID(c))).findFirst();
	}

}
