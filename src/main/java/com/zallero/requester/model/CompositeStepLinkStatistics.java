/*
 * Counts records for one combination of root run uuid, rule uuid and outcome id. The
 * three-argument constructor fixes that combination, and incrementRecordsCount adds one record at
 * a time to a counter that starts null.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * The number of records that went along a step link of a composite run.
 */
@Entity
public class CompositeStepLinkStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String rootRunUUID;

	/**
	 * Null until the first increment, so a row never incremented reads null, not 0.
	 */
	private Integer totalRecords;

	private String ruleUUID;

	private String outcomeId;

	/**
	 * No-argument constructor that JPA needs to create instances when loading rows.
	 */
	public CompositeStepLinkStatistics() {
	}

	/**
	 * Leaves totalRecords null; the first incrementRecordsCount call sets it to 1.
	 */
	public CompositeStepLinkStatistics(String rootRunUUID, String ruleUUID, String outcomeId) {
		this.rootRunUUID = rootRunUUID;
		this.ruleUUID = ruleUUID;
		this.outcomeId = outcomeId;
	}

	public void incrementRecordsCount() {
		// Example: null becomes 1, then 1 becomes 2. There is no overflow check, so
		// Integer.MAX_VALUE plus one wraps to a negative count.
		totalRecords = totalRecords == null ? 1 : totalRecords + 1;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRootRunUUID() {
		return rootRunUUID;
	}

	public void setRootRunUUID(String rootRunUUID) {
		this.rootRunUUID = rootRunUUID;
	}

	public Integer getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(Integer totalRecords) {
		this.totalRecords = totalRecords;
	}

	public String getRuleUUID() {
		return ruleUUID;
	}

	public void setRuleUUID(String ruleUUID) {
		this.ruleUUID = ruleUUID;
	}

	public String getOutcomeId() {
		return outcomeId;
	}

	public void setOutcomeId(String outcomeId) {
		this.outcomeId = outcomeId;
	}
}
