/*
 * JPA entity recording one worker's view of one hit within a run. It stores the run id as a plain
 * number, a lazy link to the hit, a status stored by enum name, an expiry time, the worker's id
 * and a hit uuid kept per worker. All members are plain getters and setters, with no logic of
 * their own.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.AwsHitViewHistoryStatus;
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

/**
 * A worker's view of a hit.
 */
@Entity
public class AwsHitViewHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id stays null until the row is inserted; with IDENTITY the database generates it during
	 * the insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This is a bare number and not a relation, so JPA neither loads the run nor checks that it
	 * exists.
	 */
	private Long runId;

	/**
	 * Lazy: the hit is fetched on first access, which needs an open persistence session at that
	 * time.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit hit;

	/**
	 * Stored as the constant's name, so renaming a constant breaks existing rows, while reordering
	 * constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private AwsHitViewHistoryStatus status;

	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date expirationDate;

	private String nativeWorkerId;

	private String hitUuidForWorker;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public AwsHit getHit() {
		return hit;
	}

	public void setHit(AwsHit hit) {
		this.hit = hit;
	}

	public AwsHitViewHistoryStatus getStatus() {
		return status;
	}

	public void setStatus(AwsHitViewHistoryStatus status) {
		this.status = status;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public void setNativeWorkerId(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}

	public String getHitUuidForWorker() {
		return hitUuidForWorker;
	}

	public void setHitUuidForWorker(String hitUuidForWorker) {
		this.hitUuidForWorker = hitUuidForWorker;
	}
}
