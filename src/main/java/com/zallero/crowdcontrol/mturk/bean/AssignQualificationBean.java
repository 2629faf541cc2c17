/*
 * Carries one qualification grant for the marketplace: type id, score, the worker's native id and
 * the environment. The first constructor derives these from a worker qualification and a worker
 * and keeps both objects so getQualificationLicense can reach the license entry; the second takes
 * the values directly and leaves those objects null. Score and worker id have no setters, while
 * type id, environment and the notification flag can still change.
 */
package com.zallero.crowdcontrol.mturk.bean;

import com.zallero.requester.model.QualificationLicense;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerQualification;

/**
 * A qualification score to give a worker on the marketplace, either for a worker qualification kept here or
 * straight by qualification type id and native worker id.
 */
public class AssignQualificationBean implements Cloneable {

	private String qualificationTypeId;
	private Integer score;
	private String nativeWorkerId;
	private boolean sandbox;
	private boolean notificationDisabled;
	private WorkerQualification workerQualification;
	private Worker worker;

	public AssignQualificationBean(Integer score, WorkerQualification workerQualification, Worker worker) {
		this.score = score;
		this.workerQualification = workerQualification;
		this.worker = worker;
		// A null worker leaves the native id null instead of failing.
		this.nativeWorkerId = worker != null ? worker.getNativeWorkerId() : null;
		if (workerQualification != null) {
			this.qualificationTypeId = workerQualification.getQualificationTypeId();
			// A null sandbox flag on the worker qualification counts as production.
			this.sandbox = Boolean.TRUE.equals(workerQualification.getSandboxInd());
		}
	}

	/**
	 * No worker qualification is kept, so getQualificationLicense returns null for beans made
	 * here.
	 */
	public AssignQualificationBean(String qualificationTypeId, Integer score, String nativeWorkerId, boolean sandbox) {
		this.qualificationTypeId = qualificationTypeId;
		this.score = score;
		this.nativeWorkerId = nativeWorkerId;
		this.sandbox = sandbox;
	}

	/**
	 * The license entry of the qualification for the license of the worker qualification; null when the bean has
	 * no worker qualification or the qualification is not on that license.
	 */
	public QualificationLicense getQualificationLicense() {
		if (workerQualification == null || workerQualification.getQualification() == null
				|| workerQualification.getLicense() == null) {
			return null;
		}
		return workerQualification.getQualification().getQualificationLicense(workerQualification.getLicense());
	}

	public String getQualificationTypeId() {
		return qualificationTypeId;
	}

	public void setQualificationTypeId(String qualificationTypeId) {
		this.qualificationTypeId = qualificationTypeId;
	}

	public Integer getScore() {
		return score;
	}

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public boolean isNotificationDisabled() {
		return notificationDisabled;
	}

	public void setNotificationDisabled(boolean notificationDisabled) {
		this.notificationDisabled = notificationDisabled;
	}

	public WorkerQualification getWorkerQualification() {
		return workerQualification;
	}

	public Worker getWorker() {
		return worker;
	}

	@Override
	public AssignQualificationBean clone() {
		try {
			// Object.clone makes a shallow copy, so the clone shares the worker and worker
			// qualification objects with the original.
			return (AssignQualificationBean) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Leaves out the worker objects and the notification flag.
		return "AssignQualificationBean [qualificationTypeId=" + qualificationTypeId + ", nativeWorkerId=" + nativeWorkerId
				+ ", score=" + score + ", sandbox=" + sandbox + "]";
	}
}
