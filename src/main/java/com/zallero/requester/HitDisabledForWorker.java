/*
 * JPA entity that pairs one hit id with one native worker id; the table's unique constraint allows
 * each pair only once, while a separate generated id is the key.
 */
package com.zallero.requester;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Marks a hit that must no longer be offered to a worker.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"hitId", "nativeWorkerId"}))
public class HitDisabledForWorker implements Serializable {

	private static final long serialVersionUID = 1L;

	// Assigned by the database identity column on insert, so it stays null on a new instance until
	// it is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private Long hitId;

	private String nativeWorkerId;

	// No-argument constructor the JPA provider uses to build instances when it loads rows.
	public HitDisabledForWorker() {
	}

	public HitDisabledForWorker(Long hitId, String nativeWorkerId) {
		this.hitId = hitId;
		this.nativeWorkerId = nativeWorkerId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getHitId() {
		return hitId;
	}

	public void setHitId(Long hitId) {
		this.hitId = hitId;
	}

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public void setNativeWorkerId(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}
}
