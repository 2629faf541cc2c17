/*
 * Holds a composite campaign's workflow structure as one large XML text column. copy makes an
 * unsaved twin with the same XML so it can be stored as a new row.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * The workflow structure of a composite campaign.
 */
@Entity
public class CampaignStructure implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Lob maps the XML to a large text column, so there is no short string length limit.
	 */
	@Lob
	private String compositeStructureXml;

	/**
	 * A new, unsaved structure with the same content.
	 */
	public CampaignStructure copy() {
		// The id stays null, so saving the copy inserts a new row rather than overwriting the
		// source.
		CampaignStructure copy = new CampaignStructure();
		copy.setCompositeStructureXml(compositeStructureXml);
		return copy;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCompositeStructureXml() {
		return compositeStructureXml;
	}

	public void setCompositeStructureXml(String compositeStructureXml) {
		this.compositeStructureXml = compositeStructureXml;
	}
}
