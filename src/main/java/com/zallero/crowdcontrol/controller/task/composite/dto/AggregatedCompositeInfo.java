/*
 * Serializable bean that holds aggregated summary figures for a composite task. It covers the last
 * completed task, counts, prices and payment, time totals, the draft flag and the run status. It
 * has only plain getters and setters, with no logic or validation.
 */
package com.zallero.crowdcontrol.controller.task.composite.dto;

import com.zallero.requester.model.enums.RunStatusEnum;

import java.io.Serializable;
import java.math.BigDecimal;

public class AggregatedCompositeInfo implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1669751387137323862L;

	private String lastCompletedTask;
	private String lastCompletedUUID;
	
	/**
	 * The counts use the Long wrapper type, so null can mean "not set", while the primitive time
	 * fields below default to 0.
	 */
	private Long totalNumberOfReturnedTasks;
	/**
	 * Prices are held as BigDecimal to avoid binary rounding of money, and they stay null until
	 * set.
	 */
	private BigDecimal pricePerRecord;
	private BigDecimal estimatedPayment;
	
	/**
	 * Primitive fields cannot be null; an unset time reads as 0.
	 */
	private long idleTime;
	private long totalTimeSpent;
	
	private long totalTimeLine;
	
	private Long totalWorkerCount;
	/**
	 * The accessors for this field are isDraft and setDraft, so bean and serialization tools see
	 * the property as "draft".
	 */
	private boolean isDraft;
	private RunStatusEnum status;

	public String getLastCompletedTask() {
		return lastCompletedTask;
	}

	public void setLastCompletedTask(String lastCompletedTask) {
		this.lastCompletedTask = lastCompletedTask;
	}

	public String getLastCompletedUUID() {
		return lastCompletedUUID;
	}

	public void setLastCompletedUUID(String lastCompletedUUID) {
		this.lastCompletedUUID = lastCompletedUUID;
	}

	public BigDecimal getPricePerRecord() {
		return pricePerRecord;
	}

	public void setPricePerRecord(BigDecimal pricePerRecord) {
		this.pricePerRecord = pricePerRecord;
	}

	public Long getTotalNumberOfReturnedTasks() {
		return totalNumberOfReturnedTasks;
	}

	public void setTotalNumberOfReturnedTasks(Long totalNumberOfReturnedTasks) {
		this.totalNumberOfReturnedTasks = totalNumberOfReturnedTasks;
	}

	public BigDecimal getEstimatedPayment() {
		return estimatedPayment;
	}

	public void setEstimatedPayment(BigDecimal estimatedPayment) {
		this.estimatedPayment = estimatedPayment;
	}

	public long getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}

	public long getTotalTimeSpent() {
		return totalTimeSpent;
	}

	public void setTotalTimeSpent(long totalTimeSpent) {
		this.totalTimeSpent = totalTimeSpent;
	}

	public long getTotalTimeLine() {
		return totalTimeLine;
	}

	public void setTotalTimeLine(long totalTimeLine) {
		this.totalTimeLine = totalTimeLine;
	}

	public Long getTotalWorkerCount() {
		return totalWorkerCount;
	}

	public void setTotalWorkerCount(Long totalWorkerCount) {
		this.totalWorkerCount = totalWorkerCount;
	}

	public boolean isDraft() {
		return isDraft;
	}

	public void setDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}

	public RunStatusEnum getStatus() {
		return status;
	}

	public void setStatus(RunStatusEnum status) {
		this.status = status;
	}
}
