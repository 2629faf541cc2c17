/*
 * Carries statistics and settings for one task as a mutable bean built on StepInfo, with no logic
 * beyond paired getters and setters that store and return values unchanged. Primitive fields read
 * 0 or false until set, while boxed and object fields read null, so callers must null-check the
 * Double, Long, BigDecimal, Date, String and enum values. The period field takes one of the fixed
 * TaskInfoMeasurePeriod windows.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.math.BigDecimal;
import java.util.Date;

public class TaskInfo extends StepInfo {
	
	/**
	 * Java serialization compares this value when reading a stream; changing it makes instances
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5060929961339579689L;

	/**
	 * Boxed, so it is null until set, whereas spentTime, timeLine, estimatedTimeLeft and idleTime
	 * are primitives that default to 0.
	 */
	private Double averageTime;
	
	private long spentTime;

	private long timeLine;

	/**
	 * BigDecimal values here and in estimatedPayment, pricePerRecord, remainingRecords and reward
	 * are kept exactly as given, with no scale or rounding applied by this class.
	 */
	private BigDecimal averagePayRatePerHour;

	private BigDecimal estimatedPayment;

	private long estimatedTimeLeft;
	
	private long completedTasksForPeriod;
	
	/**
	 * Holds one of the four TaskInfoMeasurePeriod windows, from 300 to 10800 seconds, or null
	 * until set.
	 */
	private TaskInfoMeasurePeriod period;

	private Date latestCompleted;

	private long idleTime;

	/**
	 * Boxed, so null stays distinct from a count of zero.
	 */
	private Long numberOfReturnedTasks;

	private BigDecimal pricePerRecord;

	/**
	 * Stored as BigDecimal rather than as an integer like recordCount, so it can hold a fractional
	 * value.
	 */
	private BigDecimal remainingRecords;

	private int blockSize;

	private String useCase;

	private String category;

	private Long goldRecordCount;

	private Long processedRecordCount;
	
	private BigDecimal reward;
	
	/**
	 * A single String rather than a collection; nothing in this class parses or checks it.
	 */
	private String allowedCountries;
	
	/**
	 * With the getter named isDraft and the setter setDraft, JavaBean tools see this as a boolean
	 * property called draft.
	 */
	private boolean isDraft;

	/**
	 * The status and runType constants come from the shared requester enums, not from this class.
	 */
	private RunStatusEnum status;

	/**
	 * Kept as one String; no splitting or checking of its contents happens here.
	 */
	private String driverIds;

	private ExecutingTypeEnum runType;

	private Long defaultAssignmentDuration;

	/**
	 * Boxed Long like defaultAssignmentDuration, so both read null until set, while recordCount
	 * below is a primitive int that reads 0.
	 */
	private Long assignmentsPerTask;
	private int recordCount;
	
	/**
	 * automationLevel and automationRisk are free Strings rather than enums, so no set of allowed
	 * values is enforced here.
	 */
	private String automationLevel;
	
	private String automationRisk;
 	
	public Double getAverageTime() {
		return averageTime;
	}

	public void setAverageTime(Double averageTime) {
		this.averageTime = averageTime;
	}

	public long getSpentTime() {
		return spentTime;
	}

	public void setSpentTime(long spentTime) {
		this.spentTime = spentTime;
	}

	public long getTimeLine() {
		return timeLine;
	}

	public void setTimeLine(long timeLine) {
		this.timeLine = timeLine;
	}

	public BigDecimal getAveragePayRatePerHour() {
		return averagePayRatePerHour;
	}

	public void setAveragePayRatePerHour(BigDecimal averagePayRatePerHour) {
		this.averagePayRatePerHour = averagePayRatePerHour;
	}

	public BigDecimal getEstimatedPayment() {
		return estimatedPayment;
	}

	public void setEstimatedPayment(BigDecimal estimatedPayment) {
		this.estimatedPayment = estimatedPayment;
	}

	public long getEstimatedTimeLeft() {
		return estimatedTimeLeft;
	}

	public void setEstimatedTimeLeft(long estimatedTimeLeft) {
		this.estimatedTimeLeft = estimatedTimeLeft;
	}

	public long getCompletedTasksForPeriod() {
		return completedTasksForPeriod;
	}

	public void setCompletedTasksForPeriod(long completedTasksForPeriod) {
		this.completedTasksForPeriod = completedTasksForPeriod;
	}

	public TaskInfoMeasurePeriod getPeriod() {
		return period;
	}

	public void setPeriod(TaskInfoMeasurePeriod period) {
		this.period = period;
	}

	/**
	 * Returns the same Date object that is stored, so a caller changing it also changes this bean.
	 */
	public Date getLatestCompleted() {
		return latestCompleted;
	}

	public void setLatestCompleted(Date latestCompleted) {
		this.latestCompleted = latestCompleted;
	}

	public long getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}

	public Long getNumberOfReturnedTasks() {
		return numberOfReturnedTasks;
	}

	public void setNumberOfReturnedTasks(Long numberOfReturnedTasks) {
		this.numberOfReturnedTasks = numberOfReturnedTasks;
	}

	public BigDecimal getPricePerRecord() {
		return pricePerRecord;
	}

	public void setPricePerRecord(BigDecimal pricePerRecord) {
		this.pricePerRecord = pricePerRecord;
	}

	public BigDecimal getRemainingRecords() {
		return remainingRecords;
	}

	public void setRemainingRecords(BigDecimal remainingRecords) {
		this.remainingRecords = remainingRecords;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public String getUseCase() {
		return useCase;
	}

	public void setUseCase(String useCase) {
		this.useCase = useCase;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Long getGoldRecordCount() {
		return goldRecordCount;
	}

	public void setGoldRecordCount(Long goldRecordCount) {
		this.goldRecordCount = goldRecordCount;
	}

	public Long getProcessedRecordCount() {
		return processedRecordCount;
	}

	public void setProcessedRecordCount(Long processedRecordCount) {
		this.processedRecordCount = processedRecordCount;
	}

	public BigDecimal getReward() {
		return reward;
	}

	public void setReward(BigDecimal reward) {
		this.reward = reward;
	}

	public String getAllowedCountries() {
		return allowedCountries;
	}

	public void setAllowedCountries(String allowedCountries) {
		this.allowedCountries = allowedCountries;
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

	public void setDriverIds(String driverIds) {
		this.driverIds = driverIds;
	}

	public String getDriverIds() {
		return this.driverIds;
	}

	public ExecutingTypeEnum getRunType() {
		return runType;
	}

	public void setRunType(ExecutingTypeEnum runType) {
		this.runType = runType;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public Long getDefaultAssignmentDuration() {
		return defaultAssignmentDuration;
	}

	public void setDefaultAssignmentDuration(Long defaultAssignmentDuration) {
		this.defaultAssignmentDuration = defaultAssignmentDuration;
	}

	public Long getAssignmentsPerTask() {
		return assignmentsPerTask;
	}

	public void setAssignmentsPerTask(Long assignmentsPerTask) {
		this.assignmentsPerTask = assignmentsPerTask;
	}

	public String getAutomationLevel() {
		return automationLevel;
	}

	public void setAutomationLevel(String automationLevel) {
		this.automationLevel = automationLevel;
	}

	public String getAutomationRisk() {
		return automationRisk;
	}

	public void setAutomationRisk(String automationRisk) {
		this.automationRisk = automationRisk;
	}
}
