/*
 * JPA entity attaching one string value to a run through a lazily loaded many-to-one link owned by
 * the tag.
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
 * A tag of a run.
 */
@Entity
public class RunTag implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Run run;

	/**
	 * Backquotes make Hibernate quote the column name, since value is a reserved word in some SQL
	 * dialects.
	 */
	@Column(name = "`value`")
	private String value;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * XmlTransient keeps the run out of JAXB output for a tag, so marshalling does not follow the
	 * back-reference.
	 */
	@XmlTransient
	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
