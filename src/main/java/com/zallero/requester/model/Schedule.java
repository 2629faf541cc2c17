package com.zallero.requester.model;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A schedule: a cron expression, or none for a legacy schedule, and the last point in time it
 * runs at (none when it runs on without end).
 */
@Entity
public class Schedule implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Null marks a legacy schedule.
	 */
	private String cronExpression;

	/**
	 * Null means the schedule runs without end. It is stored as a timestamp, so the time of day is
	 * kept.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastSchedulePoint;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public Date getLastSchedulePoint() {
		return lastSchedulePoint;
	}

	public void setLastSchedulePoint(Date lastSchedulePoint) {
		this.lastSchedulePoint = lastSchedulePoint;
	}
}
