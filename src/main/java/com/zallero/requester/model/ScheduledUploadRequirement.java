/*
 * JPA entity tying a scheduled upload to its machine campaign schedule, target campaign, data
 * source and user, along with a name, a failure flag, an SLA requirement and a status. All four
 * references are lazy many-to-one links owned by this entity, so reading them outside an open
 * persistence context may fail to load. The status is stored by enum constant name.
 */
package com.zallero.requester.model;

import com.zallero.account.model.User;
import com.zallero.requester.model.enums.ScheduledUploadRequirementStatusEnum;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A scheduled upload of data to a campaign.
 */
@Entity
public class ScheduledUploadRequirement implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * ScheduledUploadRequirementMeta.machineCampaignSchedule names this field as a string, so the
	 * two must stay in step.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private MachineCampaignSchedule machineCampaignSchedule;

	private String name;

	/**
	 * Separate column from status; nothing in this class ties the two values together.
	 */
	private boolean failed;

	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign campaign;

	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignDataSource campaignDataSource;

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	/**
	 * A nullable Integer, so null means no requirement has been set.
	 */
	private Integer slaRequirement;

	/**
	 * Stored as the constant's name, so renaming a constant breaks reading rows that already hold
	 * the old name.
	 */
	@Enumerated(EnumType.STRING)
	private ScheduledUploadRequirementStatusEnum status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MachineCampaignSchedule getMachineCampaignSchedule() {
		return machineCampaignSchedule;
	}

	public void setMachineCampaignSchedule(MachineCampaignSchedule machineCampaignSchedule) {
		this.machineCampaignSchedule = machineCampaignSchedule;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public CampaignDataSource getCampaignDataSource() {
		return campaignDataSource;
	}

	public void setCampaignDataSource(CampaignDataSource campaignDataSource) {
		this.campaignDataSource = campaignDataSource;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Integer getSlaRequirement() {
		return slaRequirement;
	}

	public void setSlaRequirement(Integer slaRequirement) {
		this.slaRequirement = slaRequirement;
	}

	public ScheduledUploadRequirementStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ScheduledUploadRequirementStatusEnum status) {
		this.status = status;
	}
}
