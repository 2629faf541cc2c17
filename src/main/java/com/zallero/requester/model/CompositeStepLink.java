/*
 * Persists one directed edge between two campaign steps, keyed by an outcome id and optionally
 * marked as the default outcome. Its fromStep and toStep fields own the relations that CampaignMap
 * reads as outcomeLinks and incomeLinks. A step's link lists change in storage only through these
 * fields.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A link from one step of a composite campaign to the next, by outcome.
 */
@Entity
public class CompositeStepLink implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of CampaignMap.incomeLinks; this column decides which step the link enters.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignMap toStep;

	private String outcomeId;

	/**
	 * Primitive boolean, false unless set.
	 */
	private boolean defaultOutcome;

	/**
	 * Owning side of CampaignMap.outcomeLinks; this column decides which step the link leaves.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignMap fromStep;

	private String uuid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public CampaignMap getToStep() {
		return toStep;
	}

	public void setToStep(CampaignMap toStep) {
		this.toStep = toStep;
	}

	public String getOutcomeId() {
		return outcomeId;
	}

	public void setOutcomeId(String outcomeId) {
		this.outcomeId = outcomeId;
	}

	public boolean isDefaultOutcome() {
		return defaultOutcome;
	}

	public void setDefaultOutcome(boolean defaultOutcome) {
		this.defaultOutcome = defaultOutcome;
	}

	public CampaignMap getFromStep() {
		return fromStep;
	}

	public void setFromStep(CampaignMap fromStep) {
		this.fromStep = fromStep;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
