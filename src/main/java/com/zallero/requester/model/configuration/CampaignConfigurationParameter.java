/*
 * JPA entity naming one configuration parameter, the step uuid it belongs to, the step entity
 * using it, the data store holding its value and the configuration that owns it. Its
 * campaignConfiguration field holds the foreign key of the relation that CampaignConfiguration
 * maps from its parameters set, so a parameter is saved against a configuration only when this
 * field is set.
 */
package com.zallero.requester.model.configuration;

import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExternalDataStore;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A configuration parameter (global variable) used by a step of a campaign, or by a single machine campaign when
 * the step uuid is null. Its value is read from the value holder data store.
 */
@Entity
public class CampaignConfigurationParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	/**
	 * Null marks a parameter of a single machine campaign; CampaignConfiguration.removeParameters
	 * compares it with Objects.equals, so null matches only null.
	 */
	private String stepUuid;

	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignMap usingStep;

	@ManyToOne(fetch = FetchType.LAZY)
	private ExternalDataStore valueHolder;

	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignConfiguration campaignConfiguration;

	/**
	 * No-argument constructor JPA needs to load rows.
	 */
	public CampaignConfigurationParameter() {
	}

	/**
	 * Leaves usingStep and campaignConfiguration null; CampaignConfiguration.addParameter is what
	 * sets the owner.
	 */
	public CampaignConfigurationParameter(String name, String stepUuid, ExternalDataStore valueHolder) {
		this.name = name;
		this.stepUuid = stepUuid;
		this.valueHolder = valueHolder;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStepUuid() {
		return stepUuid;
	}

	public void setStepUuid(String stepUuid) {
		this.stepUuid = stepUuid;
	}

	public CampaignMap getUsingStep() {
		return usingStep;
	}

	public void setUsingStep(CampaignMap usingStep) {
		this.usingStep = usingStep;
	}

	public ExternalDataStore getValueHolder() {
		return valueHolder;
	}

	public void setValueHolder(ExternalDataStore valueHolder) {
		this.valueHolder = valueHolder;
	}

	@XmlTransient
	public CampaignConfiguration getCampaignConfiguration() {
		return campaignConfiguration;
	}

	public void setCampaignConfiguration(CampaignConfiguration campaignConfiguration) {
		this.campaignConfiguration = campaignConfiguration;
	}
}
