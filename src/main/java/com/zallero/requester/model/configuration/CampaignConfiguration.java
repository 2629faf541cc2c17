/*
 * JPA entity tying a campaign one-to-one to its linked data stores and to the configuration
 * parameters it owns. The parameter side holds the foreign key of the parameters relation, so
 * addParameter and removeParameters set or clear each parameter's back reference as well as
 * editing the set. Cascade and orphan removal then insert or delete the parameter rows when this
 * configuration is saved.
 */
package com.zallero.requester.model.configuration;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ExternalDataStore;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Configuration of a campaign: the data stores linked to it and the configuration parameters (global variables)
 * its steps use, each read from a value holder data store.
 */
@Entity
public class CampaignConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@OneToOne(fetch = FetchType.LAZY)
	private Campaign campaign;

	/**
	 * Initialised empty so addDataStore works on a new instance; as a HashSet it keeps one entry
	 * for stores that are equal by equals and hashCode.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	private Set<ExternalDataStore> dataStores = new HashSet<>();

	/**
	 * mappedBy makes the parameter's campaignConfiguration field the owner of the foreign key, and
	 * orphanRemoval deletes a parameter row once it leaves this set.
	 */
	@OneToMany(mappedBy = "campaignConfiguration", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<CampaignConfigurationParameter> parameters = new HashSet<>();

	@XmlTransient
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@XmlTransient
	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public Set<ExternalDataStore> getDataStores() {
		return dataStores;
	}

	public void setDataStores(Set<ExternalDataStore> dataStores) {
		this.dataStores = dataStores;
	}

	public void addDataStore(ExternalDataStore dataStore) {
		dataStores.add(dataStore);
	}

	@XmlTransient
	public Set<CampaignConfigurationParameter> getParameters() {
		return parameters;
	}

	/**
	 * The back reference is set first so the foreign key gets written; since parameters use
	 * identity equality, adding the same instance twice keeps one entry, but two separate
	 * instances with the same name and step are both kept.
	 */
	public void addParameter(CampaignConfigurationParameter parameter) {
		parameter.setCampaignConfiguration(this);
		parameters.add(parameter);
	}

	/**
	 * Removes the parameters of the given step (null for a single machine campaign) whose names are given.
	 */
	public void removeParameters(String stepUuid, Set<String> names) {
		// Removes through the iterator, because removing from the set inside a for-each loop would
		// throw ConcurrentModificationException.
		Iterator<CampaignConfigurationParameter> iterator = parameters.iterator();
		while (iterator.hasNext()) {
			CampaignConfigurationParameter parameter = iterator.next();
			// Objects.equals lets a null stepUuid match only parameters whose step uuid is null;
			// for example removeParameters(null, {"x"}) drops the single machine parameter x but
			// keeps x of step "s1".
			if (Objects.equals(stepUuid, parameter.getStepUuid()) && names.contains(parameter.getName())) {
				// Clearing the back reference too keeps the removed parameter from still pointing
				// at this configuration.
				parameter.setCampaignConfiguration(null);
				iterator.remove();
			}
		}
	}
}
