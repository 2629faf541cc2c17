package com.zallero.requester.service.run.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.run.IRunCompletionService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.controltower.automl.api.service.IAutomlConfigService;
import com.dorsadex.service.machine.BotRecordExecutorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunCompletionService implements IRunCompletionService {

	private final static Logger logger = LoggerFactory.getLogger(RunCompletionService.class);
	@Autowired
	private IHitService hitService;
	@Autowired
	private IRunService runService;
	@Autowired
	private BotRecordExecutorRegistry executorRegistry;
	@Autowired
	private IAutomlConfigService automlConfigService;

	/**
	 * Accepts only the run that is able to be finished, i.e. if all of it's hits
	 * have been completed. But it may just return right away in case there is
	 * ancestor run(s) that could not be finished on it's status.
	 */
	@Override
	public void completeFinishedRun(Run runToFinish) {
		if (!isRunCompletable(runToFinish)) {
			return;
		}

		logger.debug("Completion of finished run #{}", runToFinish.getUuid());

		// The list starts with runToFinish itself, and every parent comes before its children, so
		// a child is only checked after its parent has had its chance to complete.
		List<Run> descendants = getTopologicallySortedCompletableRunDescendants(runToFinish);

		// Shared across the loop so each run's active-parent lookup hits the database at most once
		// per call.
		Map<String, Run> activeParentCache = new HashMap<String, Run>();
		for (Run run : descendants) {
			// Checked again per run because completing an earlier run in the list can change
			// whether a later one may complete.
			if (isRunCompletable(run)) {

				if (!run.equals(runToFinish)) {
					logger.debug("Recursive completion of descendant run #{}", run.getUuid());
				}

				Run activeParentRun = null;
				// Machine runs skip the parent check and complete even while a parent is still
				// active.
				if (!run.isMachine()) {
					activeParentRun = findActiveParentRun(run, activeParentCache);
				}

				if (activeParentRun != null) {
					logger.debug("Run #{} was not completed because of active parent run: {}", run, activeParentRun);
					continue;
				}

				if (run.getStatus() != RunStatusEnum.COMPLETED) {
					completeActiveRun(run);
				}

			}
		}
	}

	/**
	 * Marks the run complete and drops its cached executor. If this was the last active step of a
	 * composite business process, the process itself is marked completed.
	 */
	private void completeActiveRun(Run run) {
		hitService.completeRun(run);
		executorRegistry.invalidateAnonymousExecutor(run);

		boolean lastBPStep = run.isComposite() && !runService.compositeRunHasActiveRuns(run.getRootRunUUID());
		if (lastBPStep) {
			logger.debug("Last step actions");
			if(run.getDescription().getAutomationType() == RunAutomationType.TRAIN){
				logger.debug("Run is training business process. Execute creating task recommendations");
				// A failure to build recommendations is only logged, so the business process is
				// still marked completed.
				try {
					automlConfigService.createRecommendation(run.getRootRunUUID());
				} catch (Exception e) {
					logger.warn(
							"Error during creating AutomationRecommendation!",
							e);
				}
			}
			logger.debug("Marked BP {} as completed because of last completed step", run.getRootRunUUID());
			runService.updateBpStatus(run.getRootRunUUID(), BusinessProcessStatusEnum.COMPLETED);
		}
	}

	/**
	 * Tests if the run is able to be finished on it's status. Run is able to be
	 * finished if all of it's hits have been completed.
	 *
	 * @return true if run is able to be finished on it's status
	 */
	private boolean isRunCompletable(Run run) {
		if (run.getStatus() == RunStatusEnum.COMPLETED) {
			logger.debug("Run #{} cannot be completed because it's already in 'COMPLETED' status", run.getUuid());
			return false;
		}

		// For composite runs in new workflows that are not on the final step, hits only have to
		// have advanced to the next step rather than be fully done.
		boolean advancedToNextStepCheck = getHitAdvancedToNextStepCheck(run);

		boolean allHitsAdvancedToNextStep = hitService.areAllHitsCompleted(run.getId(), advancedToNextStepCheck);
		if (!allHitsAdvancedToNextStep) {
			logger.debug("Run #{} cannot be completed because not all hits are advanced to next step", run.getUuid());
		}
		return allHitsAdvancedToNextStep;
	}

	private boolean getHitAdvancedToNextStepCheck(Run run) {
		boolean advancedToNextStepCheck = false;
		if (run.isComposite() && run.getCampaign().isNewWorkflow()) {
			advancedToNextStepCheck = !run.getCampaignMap().getStepPosition().isFinal();
		}
		return advancedToNextStepCheck;
	}

	/**
	 * Returns list of descendants of the run, including the run itself, topologically
	 * sorted, so all the children are following their parents in the list
	 */
	private List<Run> getTopologicallySortedCompletableRunDescendants(Run initialRun) {
		List<Run> res = new ArrayList<Run>();
		Set<String> permanentMarks = new HashSet<String>();
		Set<String> temporaryMarks = new HashSet<String>();
		visit(initialRun, res, permanentMarks, temporaryMarks);
		// The depth-first visit adds children before their parents; reversing the list puts
		// parents first.
		Collections.reverse(res);
		return res;
	}

	/**
	 * @param r current run that is visited
	 * @param res target collection to store the result list
	 * @param temporaryMarks used for detecting cycles, in allright case should be
	 * empty when the process finishes
	 */
	private void visit(Run r, List<Run> res, Set<String> permanentMarks, Set<String> temporaryMarks) {
		// Reaching a run that is still on the current path means the run graph has a cycle.
		if (temporaryMarks.contains(r.getUuid())) {
			throw new IllegalArgumentException("There is cycle for run " + r.getRootRunUUID());
		}
		if (permanentMarks.contains(r.getUuid())) {
			return;
		}

		temporaryMarks.add(r.getUuid());

		for (String childUuid : r.getChildrenRunUUIDs()) {
			Run child = runService.getByUUID(childUuid);
			// Only children that are completed or have no active hits are walked, so descendants
			// behind an unfinished child are left out.
			if (child.getStatus() == RunStatusEnum.COMPLETED || hitService.getActiveHitCount(child, false) == 0) {
				visit(child, res, permanentMarks, temporaryMarks);
			}
		}

		permanentMarks.add(r.getUuid());
		temporaryMarks.remove(r.getUuid());
		// Completed runs are still walked for their children but are not returned.
		if (r.getStatus() != RunStatusEnum.COMPLETED) {
			res.add(r);
		}
	}

	/**
	 * Recursively goes up by parent runs until finds the active one.
	 */
	private Run findActiveParentRun(Run run, Map<String, Run> activeParentCache) {
		if (activeParentCache.containsKey(run.getUuid())) {
			return activeParentCache.get(run.getUuid());
		}
		Run result = null;
		Set<String> parentUuids = run.getParentRunUUIDs();
		for (String parentUuid : parentUuids) {
			Run parent = runService.getByUUID(parentUuid);
			if (RunStatusEnum.ACTIVE_STATUSES.contains(parent.getStatus())) {
				result = parent;
			} else {
				result = findActiveParentRun(parent, activeParentCache);
			}
			if (result != null) {
				break;
			}
		}
		// A null result is stored too, so containsKey lets a known "no active parent" skip the
		// search.
		activeParentCache.put(run.getUuid(), result);
		return result;
	}

}
