/*
 * JPA entity for one notification about new tasks: subject, message, sandbox flag, run and license
 * uuids, keywords, schedule, an optional question and a NEW or DONE status. It owns the set of
 * SentTaskNotification rows recording each dispatch, and addSentNotification keeps both sides of
 * that link in step. Qualification requirements are held only in memory and are not stored with
 * the row.
 */
package com.zallero.requester.model;

import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.requester.model.enums.TaskNotificationSchedule;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A notification sent to workers about new tasks.
 */
@Entity
public class TaskNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored by constant name; renaming NEW or DONE breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private NotificationStatus status;

	private String subject;

	private String message;

	/**
	 * Primitive, so it defaults to false when never set.
	 */
	private boolean sandboxInd;

	private String runUUID;

	private String keywords;

	private String licenseUUID;

	/**
	 * Not persisted, so after the notification is reloaded from the database this is the empty
	 * default list again.
	 */
	@Transient
	private List<QualificationRequirementDTO> qualificationRequirements = new ArrayList<>();

	/**
	 * The foreign key lives on SentTaskNotification.notification, which is the owning side.
	 * Cascade ALL makes saving or removing this notification do the same to every entry in the
	 * set.
	 */
	@OneToMany(mappedBy = "notification", cascade = CascadeType.ALL)
	private Set<SentTaskNotification> sentNotifications = new HashSet<>();

	@Enumerated(EnumType.STRING)
	private TaskNotificationSchedule schedule;

	/**
	 * Loaded lazily. Reading its fields outside an open persistence context may fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	/**
	 * Saved with date and time, not date only.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date dispatchCompletionDate;

	/**
	 * Dispatch state of a notification.
	 */
	public enum NotificationStatus {
		NEW, DONE
	}

	/**
	 * Sets the back-reference before adding. Without it, the owning side would have no
	 * notification and the link would not be stored. Entries put in through setSentNotifications
	 * get no such back-reference and need it set by the caller.
	 */
	public void addSentNotification(SentTaskNotification sentNotification) {
		sentNotification.setNotification(this);
		sentNotifications.add(sentNotification);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public NotificationStatus getStatus() {
		return status;
	}

	public void setStatus(NotificationStatus status) {
		this.status = status;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSandboxInd() {
		return sandboxInd;
	}

	public void setSandboxInd(boolean sandboxInd) {
		this.sandboxInd = sandboxInd;
	}

	public String getRunUUID() {
		return runUUID;
	}

	public void setRunUUID(String runUUID) {
		this.runUUID = runUUID;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getLicenseUUID() {
		return licenseUUID;
	}

	public void setLicenseUUID(String licenseUUID) {
		this.licenseUUID = licenseUUID;
	}

	public List<QualificationRequirementDTO> getQualificationRequirements() {
		return qualificationRequirements;
	}

	public void setQualificationRequirements(List<QualificationRequirementDTO> qualificationRequirements) {
		this.qualificationRequirements = qualificationRequirements;
	}

	public Set<SentTaskNotification> getSentNotifications() {
		return sentNotifications;
	}

	public void setSentNotifications(Set<SentTaskNotification> sentNotifications) {
		this.sentNotifications = sentNotifications;
	}

	public TaskNotificationSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(TaskNotificationSchedule schedule) {
		this.schedule = schedule;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public Date getDispatchCompletionDate() {
		return dispatchCompletionDate;
	}

	public void setDispatchCompletionDate(Date dispatchCompletionDate) {
		this.dispatchCompletionDate = dispatchCompletionDate;
	}
}
