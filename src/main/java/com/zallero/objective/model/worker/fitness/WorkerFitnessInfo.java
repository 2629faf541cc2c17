/*
 * Collects a worker's assignment results and decides whether every answered field has reached the
 * target AQL. calcualteAqlData must be called after the assignments or target change: it rebuilds
 * bestAceResults, which maps each item-qualified answer code to the assignment holding the best
 * accepted answer for it, and then sets aqlReached from those best answers. The getters only
 * return the state of the last call.
 */
package com.zallero.objective.model.worker.fitness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerFitnessInfo {

	private static final Logger logger = LoggerFactory.getLogger(WorkerFitnessInfo.class);

	private List<AssignmentResult> assignments = new ArrayList<AssignmentResult>();

	private boolean aqlReached = false;

	/**
	 * A target of 1.0 is met only by answers predicted fully accurate.
	 */
	private double targetAql = 1.0;

	private boolean productionMode = false;

	private Map<String, AssignmentResult> bestAceResults = new HashMap<String, AssignmentResult>();

	public List<AssignmentResult> getAssignments() {
		return assignments;
	}
	
	@CheckForNull
	public AssignmentResult getAssignment(String assignmentId) {
		for (AssignmentResult assignment : assignments) {
			if (assignment.getAssignmentId().equals(assignmentId)) {
				return assignment;
			}
		}
		return null;
	}

	public void setAssignments(List<AssignmentResult> assignments) {
		this.assignments = assignments;
	}

	public double getTargetAql() {
		return targetAql;
	}

	public void setTargetAql(double targetAql) {
		this.targetAql = targetAql;
	}

	/**
	 * Whether, as of the last calcualteAqlData call, the best predicted
	 * accuracy of every answer reaches the target AQL
	 */
	public boolean isAqlReached() {
		return aqlReached;
	}

	public boolean isProductionMode() {
		return productionMode;
	}

	public void setProductionMode(boolean productionMode) {
		this.productionMode = productionMode;
	}

	public Map<String, AssignmentResult> getBestAceResults() {
		return bestAceResults;
	}

	public void calcualteAqlData() {
		// Cleared first so results from earlier calls do not linger.
		bestAceResults.clear();
		for (AssignmentResult assignment : assignments) {
			for (FieldAnswerResult answer : assignment.getFieldAnswers()) {
				String fullAnswerCode = answer.getFullAnswerCode();
				// The first assignment seen for a code is taken as best without checking its
				// outlier status; later ones replace it only through calculate.
				if (!bestAceResults.containsKey(fullAnswerCode)) {
					bestAceResults.put(fullAnswerCode, assignment);
				} else {
					calculate(assignment, answer, fullAnswerCode);
				}
			}
		}
		// Starts true, so with no assignments or answers the target counts as reached; any best
		// answer below target turns it false.
		aqlReached = true;
		for (Map.Entry<String, AssignmentResult> bestAssignemntPerAnswer : bestAceResults.entrySet()) {
			String fullAnswerCode = bestAssignemntPerAnswer.getKey();
			// The stored assignment holds a field with this code, because it was stored while
			// iterating that field.
			double bestPredictedAccuracy = bestAssignemntPerAnswer.getValue().getFieldByFullAnswerCode(fullAnswerCode).getAceResult()
					.getPredictedAccuracy();
			if (bestPredictedAccuracy < targetAql) {
				logger.debug("Failed to achieve AQL on {}, targetAql = {}, predicted accuracy = {}", fullAnswerCode,
						targetAql, bestPredictedAccuracy);
				aqlReached = false;
			}
		}
	}

	private void calculate(AssignmentResult assignment, FieldAnswerResult answer, String fullAnswerCode) {
		double predictedAccuracy = answer.getAceResult().getPredictedAccuracy();
		double bestAccuracy = bestAceResults.get(
				fullAnswerCode).getFieldByFullAnswerCode(fullAnswerCode).getAceResult().getPredictedAccuracy();
		// Outliers never replace the current best, and ties keep the earlier assignment. E.g. best
		// 0.8 and a new non-outlier 0.95 replaces it; with target 0.9 that code then passes.
		if (answer.getOutlierDetectionResult().getStatus() != OutlierStatus.OUTLIER && predictedAccuracy > bestAccuracy) {
			bestAceResults.put(
					fullAnswerCode, assignment);
		}
	}

	@Override
	public String toString() {
		return "WorkerFitnessInfo [assignments=" + assignments + ", aqlReached=" + aqlReached + ", targetAql=" + targetAql + ", productionMode=" + productionMode
				+ ", bestAceResults=" + bestAceResults + "]";
	}

}
