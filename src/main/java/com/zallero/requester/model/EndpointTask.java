/*
 * Persistent record of one task placed on a crowd marketplace, linking it to its hit, its run, the
 * crowd it is placed on and a separate distribution crowd. It carries status values, expiration,
 * creation and refresh timestamps, tokens and flags that other code reads and writes through plain
 * accessors. The class has no logic of its own, so every rule about which status follows which, or
 * when a token is set, lives in the code that calls these setters.
 */
package com.zallero.requester.model;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.requester.model.enums.EndpointTaskDistributionStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The task of a hit on one crowd's marketplace.
 */
@Entity
public class EndpointTask implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled in by the database's identity column on insert, so it stays null on a new instance
	 * until the entity is persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String licenseUUID;

	/**
	 * Loaded lazily, so reading it outside an open persistence context may fail instead of
	 * returning the hit.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit awsHit;

	/**
	 * No fetch type is given, so the JPA default for many-to-one applies and the crowd is loaded
	 * together with the task.
	 */
	@ManyToOne
	private Crowd crowd;

	private String nativeTypeId;

	@ManyToOne(fetch = FetchType.LAZY)
	private Run run;

	/**
	 * Stored as the constant's name rather than its position, so constants may be reordered, but
	 * renaming one leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private EndpointTaskStatusEnum status;

	@Enumerated(EnumType.STRING)
	private EndpointTaskDistributionStatusEnum distributionStatus;

	/**
	 * Primitive, so a new task starts with false here, just as it does for rework,
	 * createdBeforeRemovableLinks and paused.
	 */
	private boolean sandboxInd;

	private String nativeId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date expirationDate;

	private String reviewStatus;

	/**
	 * Primitive int, so a task built without calling the setter reports 0.
	 */
	private int maxAssignments;

	private boolean rework;

	private boolean createdBeforeRemovableLinks;

	/**
	 * The TIMESTAMP mapping keeps both date and time of day, unlike a DATE mapping, which would
	 * drop the time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationTime;

	private String taskMigrationToken;

	private String extendToken;

	/**
	 * Separate from crowd, so the two links can point to different crowds; like crowd, it is
	 * fetched eagerly.
	 */
	@ManyToOne
	private Crowd distributionCrowd;

	@Temporal(TemporalType.TIMESTAMP)
	private Date refreshTime;

	private boolean paused;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLicenseUUID() {
		return licenseUUID;
	}

	public void setLicenseUUID(String licenseUUID) {
		this.licenseUUID = licenseUUID;
	}

	/**
	 * Left out of JAXB XML binding, so marshalling a task neither writes the hit nor touches its
	 * lazy proxy.
	 */
	@XmlTransient
	public AwsHit getAwsHit() {
		return awsHit;
	}

	public void setAwsHit(AwsHit awsHit) {
		this.awsHit = awsHit;
	}

	public Crowd getCrowd() {
		return crowd;
	}

	public void setCrowd(Crowd crowd) {
		this.crowd = crowd;
	}

	public String getNativeTypeId() {
		return nativeTypeId;
	}

	public void setNativeTypeId(String nativeTypeId) {
		this.nativeTypeId = nativeTypeId;
	}

	/**
	 * Left out of XML binding for the same reason as the hit: the run is lazy and is not part of
	 * the task's XML form.
	 */
	@XmlTransient
	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public EndpointTaskStatusEnum getStatus() {
		return status;
	}

	public void setStatus(EndpointTaskStatusEnum status) {
		this.status = status;
	}

	public EndpointTaskDistributionStatusEnum getDistributionStatus() {
		return distributionStatus;
	}

	public void setDistributionStatus(EndpointTaskDistributionStatusEnum distributionStatus) {
		this.distributionStatus = distributionStatus;
	}

	public boolean isSandboxInd() {
		return sandboxInd;
	}

	public void setSandboxInd(boolean sandboxInd) {
		this.sandboxInd = sandboxInd;
	}

	public String getNativeId() {
		return nativeId;
	}

	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getReviewStatus() {
		return reviewStatus;
	}

	public void setReviewStatus(String reviewStatus) {
		this.reviewStatus = reviewStatus;
	}

	public int getMaxAssignments() {
		return maxAssignments;
	}

	public void setMaxAssignments(int maxAssignments) {
		this.maxAssignments = maxAssignments;
	}

	public boolean isRework() {
		return rework;
	}

	public void setRework(boolean rework) {
		this.rework = rework;
	}

	public boolean isCreatedBeforeRemovableLinks() {
		return createdBeforeRemovableLinks;
	}

	public void setCreatedBeforeRemovableLinks(boolean createdBeforeRemovableLinks) {
		this.createdBeforeRemovableLinks = createdBeforeRemovableLinks;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public String getTaskMigrationToken() {
		return taskMigrationToken;
	}

	public void setTaskMigrationToken(String taskMigrationToken) {
		this.taskMigrationToken = taskMigrationToken;
	}

	public String getExtendToken() {
		return extendToken;
	}

	public void setExtendToken(String extendToken) {
		this.extendToken = extendToken;
	}

	public Crowd getDistributionCrowd() {
		return distributionCrowd;
	}

	public void setDistributionCrowd(Crowd distributionCrowd) {
		this.distributionCrowd = distributionCrowd;
	}

	public Date getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(Date refreshTime) {
		this.refreshTime = refreshTime;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
}
