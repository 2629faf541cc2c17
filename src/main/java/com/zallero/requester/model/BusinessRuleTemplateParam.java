/*
 * JPA entity for one parameter of a rule template, with its code, name, type, default value and
 * description. It owns the foreign key to its template, and its template getter is left out of XML
 * output.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A parameter of a rule template.
 */
@Entity
public class BusinessRuleTemplateParam implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String code;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	private String type;

	private String defaultValue;

	private String name;

	/**
	 * This side owns the relation: its template column is what the template's params set reads
	 * through mappedBy.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRuleTemplate template;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps the template out of XML output, so a template exported with its params does not write
	 * itself out again inside each param.
	 */
	@XmlTransient
	public BusinessRuleTemplate getTemplate() {
		return template;
	}

	public void setTemplate(BusinessRuleTemplate template) {
		this.template = template;
	}
}
