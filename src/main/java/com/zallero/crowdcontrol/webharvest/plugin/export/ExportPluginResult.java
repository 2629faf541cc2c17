/*
 * Serializable holder for one record's export output: the assignment, its questions and answers, a
 * cost, snapshot parameters and type, and a worker prefix. The lists start empty and their getters
 * return the live lists, so results can be added in place.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentAnswerDto;
import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionDto;
import com.zallero.crowdcontrol.webharvest.SnapshotParamsDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the export plugin of a bot script produced for one record.
 */
public class ExportPluginResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setAssignment is called, and nothing links it to the questions or answers lists.
	 */
	private AwsHitAssignmentDto assignment;
	private List<AwsHitQuestionDto> questions = new ArrayList<>();
	private List<AwsHitAssignmentAnswerDto> assignmentAnswers = new ArrayList<>();
	/**
	 * A primitive double, so the cost reads as 0.0 when never set.
	 */
	private double cost;
	private SnapshotParamsDto snapshotParams;
	/**
	 * A free-form string stored as given; nothing here checks it against the snapshot parameters.
	 */
	private String snapshotType;
	private String workerPrefix;

	public AwsHitAssignmentDto getAssignment() {
		return assignment;
	}

	public void setAssignment(AwsHitAssignmentDto assignment) {
		this.assignment = assignment;
	}

	public List<AwsHitQuestionDto> getQuestions() {
		return questions;
	}

	public void setQuestions(List<AwsHitQuestionDto> questions) {
		this.questions = questions;
	}

	public List<AwsHitAssignmentAnswerDto> getAssignmentAnswers() {
		return assignmentAnswers;
	}

	public void setAssignmentAnswers(List<AwsHitAssignmentAnswerDto> assignmentAnswers) {
		this.assignmentAnswers = assignmentAnswers;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public SnapshotParamsDto getSnapshotParams() {
		return snapshotParams;
	}

	public void setSnapshotParams(SnapshotParamsDto snapshotParams) {
		this.snapshotParams = snapshotParams;
	}

	public String getSnapshotType() {
		return snapshotType;
	}

	public void setSnapshotType(String snapshotType) {
		this.snapshotType = snapshotType;
	}

	public String getWorkerPrefix() {
		return workerPrefix;
	}

	public void setWorkerPrefix(String workerPrefix) {
		this.workerPrefix = workerPrefix;
	}
}
