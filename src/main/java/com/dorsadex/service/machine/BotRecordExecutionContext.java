/*
 * Holds the state of one bot record execution. Construction fixes the originating run, hit and
 * credentials; the rest is the current step with its input and output data, accumulated execution
 * time, status, timestamps and the thread running it. Status starts as QUEUED, and STOPPED is
 * terminal: once stopped, any other status is rejected. Status and the monitored flag are
 * volatile, so other threads see the latest writes. The running thread is transient and is not
 * kept when the context is serialized.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.dorsadex.utils.security.Credentials;

import java.beans.Transient;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Stores current execution status.
 *
 */
public class BotRecordExecutionContext implements Serializable {

	private static final long serialVersionUID = 587626365595145330L;
	
	private final RunDto originalRunDto;
	
	/**
	 * Unlike the other original fields, this one is not final and is set after construction. It
	 * must be present before the converter builds WebHarvest input, which attaches it to the
	 * submission and the assignment.
	 */
	private AwsHitDto originalHitDto;
	
	private final Long originalHitId;
	
	private final String originalHitUuid;
	private final Credentials credentials;

	// current step
	
	private Long originalStepId;
	
	private Long originalItemId;
	
	private CampaignDto currentStepDto;
	
	private Long currentStepId;
	
	/**
	 * Field values for the current step. The converter turns each entry into one data item value,
	 * so this must be set before conversion.
	 */
	private Map<String, String> inputData;
	private Map<String, String> outputData;
	/**
	 * This total grows through incrementExecutionTime, while setExecutionTimeInMillis replaces it
	 * outright.
	 */
	private long executionTimeInMillis;
	private volatile BotRecordExecutionStatus executionStatus;
	private volatile boolean monitored;
	private final Date createDate;
	private Date startDate;
	private Date endDate;
	private transient Thread runningThread;
	
	/**
	 * Constructor method.
	 * @param runDto
	 * @param credentials
	 * @param originalHitId
	 * @param originalHitUuid
	 */
	public BotRecordExecutionContext(RunDto runDto, Credentials credentials, Long originalHitId, String originalHitUuid) {
		super();
		this.originalRunDto = runDto;
		this.credentials = credentials;
		// Every context starts QUEUED. createDate is fixed here, while the start and end dates
		// stay null until they are set.
		this.executionStatus = BotRecordExecutionStatus.QUEUED;
		this.createDate = new Date();
		this.originalHitId = originalHitId;
		this.originalHitUuid = originalHitUuid;
	}
	
	public RunDto getRunDto() {
		return this.originalRunDto;
	}

	public AwsHitDto getOriginalHitDto() {
		return originalHitDto;
	}

	public void setOriginalHitDto(AwsHitDto originalHitDto) {
		this.originalHitDto = originalHitDto;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public Map<String, String> getInputData() {
		return inputData;
	}

	public Long getOriginalHitId() {
		return originalHitId;
	}

	public String getOriginalHitUuid() {
		return originalHitUuid;
	}

	public void setCurrentStepId(Long currentStepId) {
		this.currentStepId = currentStepId;
	}
	
	
	public Long getOriginalRunId() {
		// A context built with a null run throws NullPointerException here.
		return this.originalRunDto.getRunId();
	}

	public Long getOriginalStepId() {
		return originalStepId;
	}

	public void setOriginalStepId(Long originalStepId) {
		this.originalStepId = originalStepId;
	}

	public Long getCurrentStepId() {
		return currentStepId;
	}

	public Long getOriginalItemId() {
		return originalItemId;
	}

	public void setOriginalItemId(Long originalItemId) {
		this.originalItemId = originalItemId;
	}

	public CampaignDto getCurrentStepDto() {
		return currentStepDto;
	}

	public void setCurrentStepDto(CampaignDto currentStepDto) {
		this.currentStepDto = currentStepDto;
	}

	public void setInputData(Map<String, String> inputData) {
		this.inputData = inputData;
	}

	public Map<String, String> getOutputData() {
		return outputData;
	}

	public void setOutputData(Map<String, String> outputData) {
		this.outputData = outputData;
	}

	public long getExecutionTimeInMillis() {
		return executionTimeInMillis;
	}

	public void setExecutionTimeInMillis(long executionTimeInMillis) {
		this.executionTimeInMillis = executionTimeInMillis;
	}
	
	public void incrementExecutionTime(long incrementInMillis) {
		// Adds to the running total. For example, 1500 followed by 500 gives 2000.
		this.executionTimeInMillis += incrementInMillis;
	}
	
	/**
	 * Get current execution status.
	 * @return {@link BotRecordExecutionStatus} record execution status
	 */
	public BotRecordExecutionStatus getExecutionStatus() {
		return executionStatus;
	}

	/**
	 * Setter method for current execution status.
	 * @param executionStatus status
	 */
	public synchronized void setExecutionStatus(BotRecordExecutionStatus executionStatus) {
		// The check and the write run under the object's lock, so no other synchronized call can
		// change the status between them. For example, STOPPED to QUEUED throws, while STOPPED to
		// STOPPED is allowed.
		if (this.executionStatus == BotRecordExecutionStatus.STOPPED &&
				executionStatus != BotRecordExecutionStatus.STOPPED) {
			throw new IllegalArgumentException("Transition from " + this.executionStatus + " to "
				+ executionStatus + " is not possible");
		}
		this.executionStatus = executionStatus;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Thread getRunningThread() {
		return runningThread;
	}

	public void setRunningThread(Thread runningThread) {
		this.runningThread = runningThread;
	}

	/**
	 * Verify if the record is monitored
	 * @return true if monitored
	 */
	public boolean isMonitored() {
		return monitored;
	}

	/**
	 * Setter method for monitor logic
	 * @param monitored true if record should be monitored
	 */
	public void setMonitored(boolean monitored) {
		this.monitored = monitored;
	}
	
	/**
	 * 
	 * @return true if record is stopped
	 */
	public boolean isStopped() {
		// The status is volatile, so a stop set on another thread is seen here.
		return executionStatus == BotRecordExecutionStatus.STOPPED;
	}

	/**
	 * java.beans.Transient tells bean encoders to skip this derived property. It needs the current
	 * step and that step's source to be set.
	 */
	@Transient
	public Long getSourceId() {
		return this.currentStepDto.getSource().getId();
	}

	@Override
	public String toString() {
		// Shows only the current step id and the original hit id.
		return "BotRecordExecutionContext [currentStepId=" + currentStepId + ", originalHitId=" + getOriginalHitId()
				+ "]";
	}

	
}
