/*
 * JPA entity pairing a display name with a small numeric priority value. It also takes part in XML
 * export and import through XmlExportImportObject.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A display priority of tasks.
 */
@Entity
public class TaskDisplayPriority implements XmlExportImportObject, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	/**
	 * The backticks make the column name quoted in SQL, since VALUE is a reserved word in SQL.
	 */
	@Column(name = "`value`")
	private Byte value;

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

	public Byte getValue() {
		return value;
	}

	public void setValue(Byte value) {
		this.value = value;
	}
}
