/*
 * Reads composite workflow structure XML in mxGraph form and answers questions about it against a
 * list of runs. Runs are matched to task cells through a map from campaign-map UUID to run, built
 * anew in each call. The UI methods build a tree of BPElement and TaskElement nodes that keeps
 * only tasks with a run. The step methods find the campaign-map UUID of a process's end cell or
 * first task, either for the top-level process or for a sub-process found by id. Every public call
 * parses the XML again, and no state is kept between calls.
 */
package com.zallero.crowdcontrol.workflow.designer.service;

import com.zallero.crowdcontrol.task.dto.BPElement;
import com.zallero.crowdcontrol.task.dto.BPInfo;
import com.zallero.crowdcontrol.task.dto.IElement;
import com.zallero.crowdcontrol.task.dto.TaskElement;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.Run;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ElementService implements IElementService {

	private static final String ATTRIBUTE_NAME = "name";

    /**
     * Process id that selects the top-level process, the first child of the model root, instead of
     * a sub-process in the final-step lookups.
     */
    private static final String ROOT_PROCESS_ID_IN_STRUCTURE_XML = "-1";



    /**
     * A null parse result raises IllegalStateException, and Collectors.toMap raises
     * IllegalStateException if two runs share a campaign-map UUID. The top-level wrapper is
     * dropped and only its children are returned; the list is empty when no task has a run.
     */
    @Override
    public List<IElement> getBPDataForUI(String compositeStructureXml, List<Run> runs) {
        List<IElement> result = new ArrayList<>();
        Optional<mxGraphModel> graphModelOptional = Optional.ofNullable(MxGraphUtil.xmlToGraphModel(compositeStructureXml));
        mxCell defaultParent = (mxCell) graphModelOptional.orElseThrow(IllegalStateException::new).getRoot();
        mxCell cell = (mxCell) defaultParent.getChildAt(0);
        Map<String, Run> campaignMapUUIDToRun = runs.stream()
        		.collect(Collectors.toMap(r->r.getCampaignMap().getUuid(), r->r));
        BPElement element = fillBPDataWithTasks(cell, campaignMapUUIDToRun);
        if (element == null) {
			return result;
		}
        return element.getChildren();
    }

    @Override
    public List<IElement> fillSubprocessChildren(String compositeStructureXml, String subProcessId, List<Run> existingRuns) {
        mxGraphModel graphModel = MxGraphUtil.xmlToGraphModel(compositeStructureXml);
        // Looks the sub-process up by id in the whole model, so it may sit at any depth.
        mxCell subProcessCell = (mxCell) graphModel.getCell(String.valueOf(subProcessId));
        if (subProcessCell == null) {
            throw new NoSuchElementException(String.format("Subprocess with id %s wasn't found", subProcessId));
        }
        Map<String, Run> campaignMapUUIDToRun = existingRuns.stream()
                .collect(Collectors.toMap(r->r.getCampaignMap().getUuid(), r->r));
        BPElement subprocess = fillBPDataWithTasks(subProcessCell, campaignMapUUIDToRun);
		if (subprocess == null) {
			return Collections.emptyList();
		}
        return subprocess.getChildren();
    }

	/**
	 * The process has reached its final step when some run belongs to the campaign map of the
	 * top-level end cell.
	 */
	@Override
	public boolean isBPReachedFinalStep(String compositeStructureXml, List<Run> runs) {
		return isProcessReachedFinalStep(compositeStructureXml, ROOT_PROCESS_ID_IN_STRUCTURE_XML, runs);
	}

	@Override
	public boolean isSubProcessReachedFinalStep(String compositeStructureXml, String processId, List<Run> runs) {
		return isProcessReachedFinalStep(compositeStructureXml, processId, runs);
	}

	@Override
	public String getBPFinalStepCampaignMapUUID(String compositeStructureXml) {
		return getFinalStepCampaignMapUUID(compositeStructureXml, ROOT_PROCESS_ID_IN_STRUCTURE_XML);
	}

	@Override
	public String getSubProcessFinalStepCampaignMapUUID(String compositeStructureXml, String processId) {
		return getFinalStepCampaignMapUUID(compositeStructureXml, processId);
	}

	/**
	 * The first step is the first task cell met in a depth-first walk of the sub-process, which
	 * may lie inside a nested process.
	 */
	@Override
	public String getSubProcessFirstStepCampaignMapUUID(String compositeStructureXml, String processId) {
		return getProcessFirstStepCampaignMapUUID(compositeStructureXml, processId);
	}

	/**
	 * Recursive. A task child is kept only if a run exists for its campaign-map UUID, and a nested
	 * process is kept only if it has kept children. Null is returned for an empty level, so empty
	 * branches are pruned. Example: tasks A (with a run) and B (without one) plus a sub-process
	 * holding only C (without a run) give one child, A.
	 */
	private BPElement fillBPDataWithTasks(mxCell cell, Map<String, Run> campaignMapUUIDToRun) {
		BPElement bpElement = new BPElement();
		BPInfo bpElementInfo = bpElement.getBPElementInfo();
		List<IElement> childElements = bpElement.getChildren();
		bpElementInfo.setId(cell.getId());
		bpElementInfo.setName(cell.getAttribute(ATTRIBUTE_NAME));
		for (int i = 0; i < cell.getChildCount(); i++) {
			mxCell child = (mxCell) cell.getChildAt(i);
			if (WorkflowDesignerUtil.isTaskCell(child)) {
				String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(child);
				Run run = campaignMapUUIDToRun.get(campaignMapUUID);
				if (run != null) {
					TaskElement taskElement = new TaskElement();
					taskElement.setRun(run);
					taskElement.setCellName(child.getAttribute(ATTRIBUTE_NAME));
					childElements.add(taskElement);
				}
			} else if (WorkflowDesignerUtil.isBusinessProcessCell(child)) {
				BPElement innerBP = fillBPDataWithTasks(child, campaignMapUUIDToRun);
				if (innerBP != null) {
					childElements.add(innerBP);
				}
			}
		}
		if (childElements.isEmpty()) {
			return null;
		}
		return bpElement;
	}

	/**
	 * False when no final step is found or when no run matches it; duplicate run UUIDs raise
	 * IllegalStateException.
	 */
	private boolean isProcessReachedFinalStep(String compositeStructureXml, String processId, List<Run> runs) {
		boolean result = false;
		String campaignMapUUID = getFinalStepCampaignMapUUID(compositeStructureXml, processId);
		if (null != campaignMapUUID) {
			Map<String, Run> campaignMapUUIDToRun = runs.stream()
					.collect(Collectors.toMap(r -> r.getCampaignMap().getUuid(), r -> r));
			result = null != campaignMapUUIDToRun.get(campaignMapUUID);
		}

		return result;
	}

	/**
	 * Builds the exception without throwing it; callers hand it to orElseThrow as the supplier
	 * result.
	 */
	private IllegalArgumentException throwIllegalCompositeStructureXmlException(String compositeStructureXml) {
		String message = String.format("CompositeStructureXml data isn't valid. Data:[%s]", compositeStructureXml);
		return new IllegalArgumentException(message);
	}

	/**
	 * Only direct children are searched; the first end cell in child order is returned, or null if
	 * there is none.
	 */
	private mxCell findEndCell(mxCell rootCell) {
		for (int i = 0; i < rootCell.getChildCount(); i++) {
			mxCell child = (mxCell) rootCell.getChildAt(i);
			if (WorkflowDesignerUtil.isEndCell(child)) {
				return child;
			}
		}

		return null;
	}

	private mxCell findCellForSubProcess(mxCell rootCell, String subProcessId, Predicate<mxCell> predicate) {
		mxCell result = null;
		mxCell subProcessCell = findSubProcessCell(rootCell, subProcessId);
		if (null != subProcessCell) {
			result = findCellByPredicateInSubProcessCell(subProcessCell, predicate);
		}

		return result;
	}

	/**
	 * Depth-first over business-process cells only, descending through those that do not match.
	 * The root cell itself is not compared, and the first match in child order wins.
	 */
	private mxCell findSubProcessCell(mxCell rootCell, String subProcessId) {
		mxCell subProcessCell = null;
		for (int i = 0; i < rootCell.getChildCount(); i++) {
			mxCell child = (mxCell) rootCell.getChildAt(i);
			if (WorkflowDesignerUtil.isBusinessProcessCell(child)) {
				if (subProcessId.equals(child.getId())) {
					subProcessCell = child;
				} else {
					subProcessCell = findSubProcessCell(child, subProcessId);
				}
			}
			if (null != subProcessCell) {
				break;
			}
		}

		return subProcessCell;
	}

	/**
	 * A nested business process is searched before later siblings, and business-process cells are
	 * never tested against the predicate themselves. Example: children [BP1 holding task X, task
	 * Y] with isTaskCell return X.
	 */
	private mxCell findCellByPredicateInSubProcessCell(mxCell subProcessCell, Predicate<mxCell> predicate) {
		mxCell result = null;
		if (null != subProcessCell) {
			for (int i = 0; i < subProcessCell.getChildCount(); i++) {
				mxCell child = (mxCell) subProcessCell.getChildAt(i);
				if (WorkflowDesignerUtil.isBusinessProcessCell(child)) {
					result =  findCellByPredicateInSubProcessCell(child, predicate);
				} else if (predicate.test(child)) {
					result = child;
				}
				if (null != result) {
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * A null parse raises IllegalArgumentException carrying the XML. Null is returned when the
	 * process or its end cell is missing.
	 */
	private String getFinalStepCampaignMapUUID(String compositeStructureXml, String processId) {
		Optional<mxGraphModel> graphModelOptional = Optional.ofNullable(MxGraphUtil.xmlToGraphModel(compositeStructureXml));
		mxCell defaultParent = (mxCell) graphModelOptional
				.orElseThrow(() -> throwIllegalCompositeStructureXmlException(compositeStructureXml)).getRoot();
		mxCell cell = (mxCell) defaultParent.getChildAt(0);

		mxCell foundCell;
		if (ROOT_PROCESS_ID_IN_STRUCTURE_XML.equals(processId)) {
			foundCell = findEndCell(cell);
		} else {
			// Sub-processes end in sub end cells, so the sub end is searched for instead of a
			// plain end.
			// Only direct children are searched, so a nested process's sub end is not taken.
			foundCell = null;
			mxCell subProcessCell = findSubProcessCell(cell, processId);
			// The null check in the loop condition stops the loop at once for an unknown
			// sub-process id, leaving foundCell null.
			for (int i = 0; null != subProcessCell && i < subProcessCell.getChildCount(); i++) {
				mxCell child = (mxCell) subProcessCell.getChildAt(i);
				if (WorkflowDesignerUtil.isSubEndCell(child)) {
					foundCell = child;
					break;
				}
			}
		}

		return (null != foundCell) ? WorkflowDesignerUtil.getCampaignMapUUID(foundCell) : null;
	}

	private String getProcessFirstStepCampaignMapUUID(String compositeStructureXml, String processId) {
		Optional<mxGraphModel> graphModelOptional = Optional.ofNullable(MxGraphUtil.xmlToGraphModel(compositeStructureXml));
		mxCell defaultParent = (mxCell) graphModelOptional
				.orElseThrow(() -> throwIllegalCompositeStructureXmlException(compositeStructureXml)).getRoot();
		mxCell cell = (mxCell) defaultParent.getChildAt(0);
		String elementId = String.valueOf(processId);
		mxCell foundCell = findCellForSubProcess(cell, elementId, WorkflowDesignerUtil::isTaskCell);

		return (null != foundCell) ? WorkflowDesignerUtil.getCampaignMapUUID(foundCell) : null;
	}
}
