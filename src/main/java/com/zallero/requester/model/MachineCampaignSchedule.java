/*
 * Stores a schedule for a machine campaign. Each row has a generated id, a deleted flag and the
 * campaign's id as a plain number. It also has a one-to-one link to a Schedule that is loaded
 * lazily and is persisted, merged and removed together with this row.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * A schedule of a machine campaign.
 */
@Entity
public class MachineCampaignSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private boolean deleted;

	/**
	 * The campaign is held only by its id and not as a relation, so no join, lazy loading or
	 * cascade reaches the campaign from here.
	 */
	private Long campaignId;

	/**
	 * CascadeType.ALL passes persist, merge and remove on to the Schedule, so saving a new row
	 * also saves a new Schedule. With lazy fetch the Schedule is loaded on first access, which
	 * needs an open session.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private Schedule schedule;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
}
