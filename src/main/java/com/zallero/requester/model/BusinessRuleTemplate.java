/*
 * JPA entity for a rule template: its content, name, description and a set of parameters that it
 * owns. Parameters are saved and deleted along with the template through cascade and orphan
 * removal. clone makes an unsaved template with fresh parameter objects linked back to the copy,
 * so the copy and the source never share parameter rows.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A template rules are built from.
 */
@Entity
public class BusinessRuleTemplate implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Content and description are declared LONGTEXT so long texts fit.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String content;

	private String name;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	/**
	 * mappedBy means each param's template field holds the foreign key. CascadeType.ALL persists
	 * and removes params with the template, and orphanRemoval deletes a param once it is taken out
	 * of this set.
	 */
	@OneToMany(mappedBy = "template", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<BusinessRuleTemplateParam> params = new HashSet<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<BusinessRuleTemplateParam> getParams() {
		return params;
	}

	public void setParams(Set<BusinessRuleTemplateParam> params) {
		this.params = params;
	}

	@Override
	public BusinessRuleTemplate clone() {
		// id is left null, so the copy is stored as a new template.
		BusinessRuleTemplate copy = new BusinessRuleTemplate();
		copy.content = content;
		copy.name = name;
		copy.description = description;
		// A null parameter set stays null in the copy rather than becoming empty.
		if (params != null) {
			// the copy gets its own parameters, so saving it leaves the source's parameters where they are
			copy.params = new HashSet<>();
			for (BusinessRuleTemplateParam param : params) {
				BusinessRuleTemplateParam paramCopy = new BusinessRuleTemplateParam();
				paramCopy.setCode(param.getCode());
				paramCopy.setDescription(param.getDescription());
				paramCopy.setType(param.getType());
				paramCopy.setDefaultValue(param.getDefaultValue());
				paramCopy.setName(param.getName());
				// Each param copy must point to the new template, because the param side writes
				// the foreign key; without this the copies would be saved with no template.
				paramCopy.setTemplate(copy);
				copy.params.add(paramCopy);
			}
		} else {
			copy.params = null;
		}
		return copy;
	}
}
