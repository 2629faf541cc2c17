/*
 * Records one hit's execution times. The start time is fixed at construction, while the end time
 * stays null until a caller sets it.
 */
package com.dorsadex.service.machine;

import java.util.Date;

public class MachineHitExecutionStats {
	private final Long hitId;
	private final Date startTime;
	private Date endTime;
	
	public MachineHitExecutionStats(Long hitId) {
		this.hitId = hitId;
		this.startTime = new Date();
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Long getHitId() {
		return hitId;
	}

	public Date getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		return "MachineHitExecutionStats [hitId=" + hitId + ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}
	

}
