/*
 * JPA entity naming a bonus setup by name and title and tying it to a template and a business
 * rule. Those links are lazy. It can be exported and imported as XML. clone yields an unsaved copy
 * that points at the same template and rule.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * How workers of a run get bonuses.
 */
@Entity
public class BonusStrategy implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private String title;

	/**
	 * Lazy many-to-one: many strategies may point at one template, and it is loaded on first
	 * access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Template template;

	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule businessRule;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public BusinessRule getBusinessRule() {
		return businessRule;
	}

	public void setBusinessRule(BusinessRule businessRule) {
		this.businessRule = businessRule;
	}

	@Override
	public BonusStrategy clone() {
		// Builds a fresh object instead of calling super.clone. The id is left null, so saving the
		// copy inserts a new row. template and businessRule are the same instances as in the
		// source, not copies.
		BonusStrategy copy = new BonusStrategy();
		copy.name = name;
		copy.title = title;
		copy.template = template;
		copy.businessRule = businessRule;
		return copy;
	}
}
