/*
 * JPA entity that stores one key/value pair for a run description, plus a flag marking the pair as
 * an MVEL attribute. The value sits in a large-object column, so it can hold long text.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * A named attribute of a run.
 */
@Entity
public class RunAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String attrKey;

	private boolean mvelAttr;

	@Lob
	private String attrValue;

	/**
	 * Owning side of the link: RunDescription.attributes is mappedBy this field, so only this
	 * reference decides which description the stored row points to.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private RunDescription description;

	public RunAttribute() {
	}

	/**
	 * mvelAttr keeps its default of false, and id stays null until insert.
	 */
	public RunAttribute(RunDescription description, String attrKey, String attrValue) {
		this.description = description;
		this.attrKey = attrKey;
		this.attrValue = attrValue;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAttrKey() {
		return attrKey;
	}

	public void setAttrKey(String attrKey) {
		this.attrKey = attrKey;
	}

	public boolean isMvelAttr() {
		return mvelAttr;
	}

	public void setMvelAttr(boolean mvelAttr) {
		this.mvelAttr = mvelAttr;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	public RunDescription getDescription() {
		return description;
	}

	public void setDescription(RunDescription description) {
		this.description = description;
	}
}
