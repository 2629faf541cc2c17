/*
 * Persistent per-answer-field result of a worker fitness check. It is linked to a
 * WorkerFitnessHistoryAssignment and to the AwsHitAssignmentAnswer it judges. Both links have
 * setters only, so they are filled when a check is recorded. The accuracy and outlier status are
 * the values that can be read back.
 */
package com.zallero.requester.model.worker.fitness;

import com.zallero.requester.model.AwsHitAssignmentAnswer;
import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The result for one answer field of an assignment in a worker fitness check: the predicted accuracy and the
 * additional assignments advised, and the outlier detection status.
 */
@Entity
public class WorkerFitnessHistoryAnswer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Lazy link: loading a result does not load its assignment until the reference is used inside
	 * an open session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private WorkerFitnessHistoryAssignment assignment;

	/**
	 * Also lazy, pointing at the stored assignment answer this result judges.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHitAssignmentAnswer assignmentAnswer;

	private String answerCode;

	/**
	 * No range check is made here; any double given to the setter is stored.
	 */
	private double aceAccuracy;

	private int aceAddAssignemnts;

	/**
	 * Messages use LONGTEXT columns, so their length is not bound by a default string column size.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String aceMessage;

	private String outlierStatus;

	@Column(columnDefinition = "LONGTEXT")
	private String outlierMessage;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setAssignment(WorkerFitnessHistoryAssignment assignment) {
		this.assignment = assignment;
	}

	public void setAssignmentAnswer(AwsHitAssignmentAnswer assignmentAnswer) {
		this.assignmentAnswer = assignmentAnswer;
	}

	public void setAnswerCode(String answerCode) {
		this.answerCode = answerCode;
	}

	public double getAceAccuracy() {
		return aceAccuracy;
	}

	public void setAceAccuracy(double aceAccuracy) {
		this.aceAccuracy = aceAccuracy;
	}

	public void setAceAddAssignemnts(int aceAddAssignemnts) {
		this.aceAddAssignemnts = aceAddAssignemnts;
	}

	public void setAceMessage(String aceMessage) {
		this.aceMessage = aceMessage;
	}

	public String getOutlierStatus() {
		return outlierStatus;
	}

	public void setOutlierStatus(String outlierStatus) {
		this.outlierStatus = outlierStatus;
	}

	public void setOutlierMessage(String outlierMessage) {
		this.outlierMessage = outlierMessage;
	}
}
