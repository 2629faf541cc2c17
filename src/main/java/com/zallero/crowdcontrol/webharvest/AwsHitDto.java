/*
 * Holds the state of one record handled by a bot: ids, external URL, status text, two flags and an
 * attempt count. Nothing here moves the record between states or keeps the fields consistent.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Record (hit) processed by a bot.
 */
public class AwsHitDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Numeric id. SubmissionDto also keeps a record id next to this object, and nothing keeps the
	 * two equal.
	 */
	private Long id;
	private String uuid;
	private String externalUrl;
	private String hitStatus;
	/**
	 * Primitive flags, so a new instance reads false for both, unlike the nullable fields.
	 */
	private boolean completed;
	private boolean splitted;
	/**
	 * Boxed count, null until set, so callers adding to it must handle null.
	 */
	private Integer processingAttempts;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getHitStatus() {
		return hitStatus;
	}

	public void setHitStatus(String hitStatus) {
		this.hitStatus = hitStatus;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isSplitted() {
		return splitted;
	}

	public void setSplitted(boolean splitted) {
		this.splitted = splitted;
	}

	public Integer getProcessingAttempts() {
		return processingAttempts;
	}

	public void setProcessingAttempts(Integer processingAttempts) {
		this.processingAttempts = processingAttempts;
	}
}
