/*
 * Converts a legacy composite campaign into mxGraph structure XML in one pass. It picks the task
 * steps and the end step from the campaign maps and orders them. It then lays out one column per
 * step, with a task vertex and an optional rule vertex, adds the links and serializes the model.
 * The document, model and layer fields are reset at the start of each build call and shared by all
 * helpers, so one instance builds one structure at a time.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.util.mxDomUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the workflow designer structure XML (an mxGraph model) for a legacy composite campaign
 * that only has its steps (campaign maps), their business rules and the links between them.
 * <p>
 * The structure is: start element, then for each step a task element followed by its rule
 * element, the rule's outcomes leading to the next steps, and the end element carrying the
 * campaign map UUID of the end step.
 */
public class BPStructureBuilder {

	private static final Logger logger = LoggerFactory.getLogger(BPStructureBuilder.class);

	private static final String TYPE_START = "start";
	private static final String TYPE_END = "end";
	private static final String TYPE_HUMAN_TASK = "human_task";
	private static final String TYPE_MACHINE_TASK = "machine_task";
	private static final String TYPE_RULE = "rule";
	private static final String TYPE_LINK = "link";

	private static final String TAG_START = "Start";
	private static final String TAG_END = "End";
	private static final String TAG_HUMAN_TASK = "HumanTask";
	private static final String TAG_MACHINE_TASK = "MachineTask";
	private static final String TAG_RULE = "Rule";
	private static final String TAG_LINK = "Link";

	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_LABEL = "label";
	private static final String ATTRIBUTE_TASK_UUID = "taskUUID";
	private static final String ATTRIBUTE_CAMPAIGN_MAP_UUID = "campaignMapUUID";
	private static final String ATTRIBUTE_RULE_UUID = "ruleUUID";
	private static final String ATTRIBUTE_AUTOMATED_CAMPAIGN_UUID = "automatedCampaignUUID";
	private static final String ATTRIBUTE_STREAMED = "streamed";
	private static final String ATTRIBUTE_START_TRACK = "startTrack";
	private static final String ATTRIBUTE_IS_EXCLUDED = "isExcluded";
	private static final String ATTRIBUTE_OUTCOME_ID = "outcomeId";
	private static final String ATTRIBUTE_CONDITIONAL = "conditional";

	private static final double MARGIN = 20;
	private static final double COLUMN_WIDTH = 340;
	private static final double TASK_Y = 100;
	private static final double START_END_SIZE = 40;
	private static final double TASK_WIDTH = 140;
	private static final double TASK_HEIGHT = 70;
	private static final double RULE_SIZE = 80;
	private static final double RULE_OFFSET_X = 190;

	private Document document;

	private mxGraphModel model;

	private mxCell layer;

	/**
	 * Builds the structure XML of the given legacy composite campaign from its non deleted steps.
	 *
	 * @param campaign
	 *            the legacy composite campaign.
	 * @return the structure XML for the workflow designer.
	 */
	public String buildStructureForLegacyCampaign(Campaign campaign) {
		document = mxDomUtils.createDocument();
		model = new mxGraphModel();
		// A new mxGraphModel already holds a root with one layer child, and every cell is added
		// under that layer.
		layer = (mxCell) model.getChildAt(model.getRoot(), 0);

		List<CampaignMap> taskSteps = new ArrayList<>();
		CampaignMap endStep = null;
		for (CampaignMap campaignMap : campaign.getNonDeletedCampaignMaps()) {
			// If several steps are at END, the last one seen becomes the end step; SUBEND steps
			// and steps without a campaign get no cell at all.
			if (campaignMap.getStepPosition() == StepPositionEnum.END) {
				endStep = campaignMap;
			} else if (campaignMap.getStepPosition() != StepPositionEnum.SUBEND && campaignMap.getCampaign() != null) {
				taskSteps.add(campaignMap);
			}
		}
		// Orders by step index with null indexes last; for example, indexes 2, null, 1 become 1,
		// 2, null.
		taskSteps.sort(Comparator.comparing(CampaignMap::getStepIndex, Comparator.nullsLast(Comparator.naturalOrder())));
		// Runs after the sort, so a START step goes first whatever its index while the others keep
		// their sorted order.
		moveStartStepFirst(taskSteps);

		// Batches all changes into one model update, and the finally block makes sure endUpdate
		// runs even when a step throws.
		model.beginUpdate();
		try {
			// Centres the 40-high start circle on the 70-high task row: y = 100 + (70 - 40) / 2 =
			// 115, so both have their middle at 135.
			mxCell start = addVertex(TAG_START, TYPE_START, MARGIN, TASK_Y + (TASK_HEIGHT - START_END_SIZE) / 2,
					START_END_SIZE, START_END_SIZE);
			start.setAttribute(ATTRIBUTE_NAME, "Start");

			Map<String, mxCell> taskCells = new LinkedHashMap<>();
			Map<String, mxCell> ruleCells = new LinkedHashMap<>();
			// The first task column starts at 20 + 40 + 60 = 120, leaving three margins after the
			// start element.
			double columnX = MARGIN + START_END_SIZE + MARGIN * 3;
			for (CampaignMap step : taskSteps) {
				mxCell task = addTaskCell(step, columnX);
				taskCells.put(step.getUuid(), task);
				BusinessRule rule = step.getBusinessRule();
				if (rule != null) {
					// The rule sits 190 to the right of its task and is centred on the row: with a
					// task at x 120, the rule spans 310 to 390, and y = 100 + (70 - 80) / 2 = 95.
					mxCell ruleCell = addVertex(TAG_RULE, TYPE_RULE, columnX + RULE_OFFSET_X,
							TASK_Y + (TASK_HEIGHT - RULE_SIZE) / 2, RULE_SIZE, RULE_SIZE);
					ruleCell.setAttribute(ATTRIBUTE_NAME, StringUtils.defaultString(rule.getName()));
					ruleCell.setAttribute(ATTRIBUTE_RULE_UUID, rule.getUuid());
					ruleCells.put(step.getUuid(), ruleCell);
					addLink(task, ruleCell);
				}
				// Each step advances one column of 340, so with two steps the tasks are at 120 and
				// 460 and the end element lands at 800.
				columnX += COLUMN_WIDTH;
			}

			mxCell end = addVertex(TAG_END, TYPE_END, columnX, TASK_Y + (TASK_HEIGHT - START_END_SIZE) / 2,
					START_END_SIZE, START_END_SIZE);
			end.setAttribute(ATTRIBUTE_NAME, "End");
			// Uses the end step's UUID when one exists and a newly generated one otherwise, so the
			// end element always has a campaign map UUID.
			end.setAttribute(ATTRIBUTE_CAMPAIGN_MAP_UUID, endStep != null ? endStep.getUuid() : UUIDUtils.generateUUID());

			// With no task steps, the start and end elements are left unconnected.
			if (!taskSteps.isEmpty()) {
				addLink(start, taskCells.get(taskSteps.get(0).getUuid()));
			}

			for (int i = 0; i < taskSteps.size(); i++) {
				CampaignMap step = taskSteps.get(i);
				// The next step in the ordered list, or the end element for the last step, is the
				// fallback target when a step has no usable outgoing link.
				mxCell nextCell = i + 1 < taskSteps.size() ? taskCells.get(taskSteps.get(i + 1).getUuid()) : end;
				mxCell source = ruleCells.containsKey(step.getUuid()) ? ruleCells.get(step.getUuid())
						: taskCells.get(step.getUuid());
				linkOutcomes(step, source, nextCell, taskCells, endStep, end);
			}
		} finally {
			model.endUpdate();
		}

		logger.debug("Built structure with {} steps for legacy campaign {}", taskSteps.size(), campaign.getUuid());
		return MxGraphUtil.graphModelToXml(model, false);
	}

	/**
	 * Links the step's rule (or the task itself when the step has no rule) to the targets of the
	 * step's outgoing links; with no outgoing link, to the next step (or the end element).
	 */
	private void linkOutcomes(CampaignMap step, mxCell source, mxCell nextCell, Map<String, mxCell> taskCells,
			CampaignMap endStep, mxCell end) {
		// Tells a rule source from a task source by the type attribute that addVertex stored on
		// the cell's value element.
		boolean fromRule = TYPE_RULE.equals(source.getAttribute(ATTRIBUTE_TYPE));
		boolean linked = false;
		for (CompositeStepLink stepLink : step.getOutcomeLinks()) {
			mxCell target = findTarget(stepLink.getToStep(), taskCells, endStep, end);
			// Skips links whose target step is null or has no cell here, such as a SUBEND step or
			// a step without a campaign.
			if (target == null) {
				continue;
			}
			mxCell link = addLink(source, target);
			if (fromRule) {
				link.setAttribute(ATTRIBUTE_OUTCOME_ID, StringUtils.defaultString(stepLink.getOutcomeId()));
				link.setAttribute(ATTRIBUTE_LABEL, StringUtils.defaultString(stepLink.getOutcomeId()));
				// A link is conditional unless it is the rule's default outcome; this overwrites
				// the false that addLink set.
				link.setAttribute(ATTRIBUTE_CONDITIONAL, String.valueOf(!stepLink.isDefaultOutcome()));
			}
			linked = true;
			// A task has a single outgoing connection.
			if (!fromRule) {
				// For a step without a rule, any further links are ignored even when they would
				// resolve.
				break;
			}
		}
		// Covers steps with no outgoing links as well as steps whose links all failed to resolve.
		if (!linked) {
			addLink(source, nextCell);
		}
	}

	private mxCell findTarget(CampaignMap toStep, Map<String, mxCell> taskCells, CampaignMap endStep, mxCell end) {
		if (toStep == null) {
			return null;
		}
		// A step counts as the end either by its END position or by carrying the end step's UUID.
		if (toStep.getStepPosition() == StepPositionEnum.END
				|| (endStep != null && StringUtils.equals(endStep.getUuid(), toStep.getUuid()))) {
			return end;
		}
		return taskCells.get(toStep.getUuid());
	}

	private void moveStartStepFirst(List<CampaignMap> taskSteps) {
		for (int i = 0; i < taskSteps.size(); i++) {
			if (taskSteps.get(i).getStepPosition() == StepPositionEnum.START) {
				// remove shifts later steps left and add at index 0 shifts all of them right, so
				// only the START step moves, and only the first START step found is moved.
				taskSteps.add(0, taskSteps.remove(i));
				return;
			}
		}
	}

	private mxCell addTaskCell(CampaignMap step, double x) {
		Campaign stepCampaign = step.getCampaign();
		boolean human = stepCampaign.isHuman();
		mxCell task = addVertex(human ? TAG_HUMAN_TASK : TAG_MACHINE_TASK, human ? TYPE_HUMAN_TASK : TYPE_MACHINE_TASK,
				x, TASK_Y, TASK_WIDTH, TASK_HEIGHT);
		String title = StringUtils.defaultString(stepCampaign.getTitle());
		task.setAttribute(ATTRIBUTE_NAME, title);
		task.setAttribute(ATTRIBUTE_LABEL, title);
		task.setAttribute(ATTRIBUTE_TASK_UUID, stepCampaign.getUuid());
		task.setAttribute(ATTRIBUTE_CAMPAIGN_MAP_UUID, step.getUuid());
		if (StringUtils.isNotEmpty(step.getAutomatedCampaignUuid())) {
			task.setAttribute(ATTRIBUTE_AUTOMATED_CAMPAIGN_UUID, step.getAutomatedCampaignUuid());
		}
		// The streamed flag is written only on machine tasks.
		if (!human) {
			task.setAttribute(ATTRIBUTE_STREAMED, String.valueOf(step.isStreamed()));
		}
		task.setAttribute(ATTRIBUTE_START_TRACK, String.valueOf(step.isActivateTracking()));
		task.setAttribute(ATTRIBUTE_IS_EXCLUDED, String.valueOf(step.isSkipForSTPCalculation()));
		return task;
	}

	private mxCell addVertex(String tagName, String type, double x, double y, double width, double height) {
		Element value = document.createElement(tagName);
		value.setAttribute(ATTRIBUTE_TYPE, type);
		mxCell cell = new mxCell(value, new mxGeometry(x, y, width, height), type);
		cell.setVertex(true);
		model.add(layer, cell, layer.getChildCount());
		return cell;
	}

	private mxCell addLink(mxCell source, mxCell target) {
		Element value = document.createElement(TAG_LINK);
		value.setAttribute(ATTRIBUTE_TYPE, TYPE_LINK);
		// Every link starts out unconditional; only rule outcome links have this replaced in
		// linkOutcomes.
		value.setAttribute(ATTRIBUTE_CONDITIONAL, Boolean.FALSE.toString());
		mxGeometry geometry = new mxGeometry();
		geometry.setRelative(true);
		mxCell link = new mxCell(value, geometry, null);
		link.setEdge(true);
		model.add(layer, link, layer.getChildCount());
		model.setTerminal(link, source, true);
		model.setTerminal(link, target, false);
		return link;
	}
}
