/*
 * JPA entity for one step of a work setting. It records the campaign by raw id, a lazily loaded
 * business rule, a block size, the step's index and a tag string. All number fields are nullable
 * wrappers, so an unset value is null and must be checked before unboxing.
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
 * A step of a work setting.
 */
@Entity
public class WorkSettingStep implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * A plain id column, not a mapped relation, so nothing is loaded or checked through it.
	 */
	private Long campaignId;

	/**
	 * Loaded lazily, and several steps may point to the same rule.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule businessRule;

	private Integer blockSize;

	private Integer stepIndex;

	/**
	 * All tags are held in one string column.
	 */
	private String tags;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	public BusinessRule getBusinessRule() {
		return businessRule;
	}

	public void setBusinessRule(BusinessRule businessRule) {
		this.businessRule = businessRule;
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	public Integer getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(Integer stepIndex) {
		this.stepIndex = stepIndex;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
