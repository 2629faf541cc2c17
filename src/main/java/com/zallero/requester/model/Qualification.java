/*
 * Stores a qualification with a uuid, a name, a master flag and a public flag. It is the root of a
 * JOINED inheritance mapping, so any subclass keeps its own table, joined to this one by id.
 */
package com.zallero.requester.model;

import com.zallero.account.model.License;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A qualification workers can hold.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class Qualification implements XmlExportImportObject, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private boolean master;

	private String uuid;

	/**
	 * The backtick-quoted column name stops the database from reading public as a keyword. The
	 * field is named publicFlag, while its accessors are isPublic and setPublic.
	 */
	@Column(name = "`public`")
	private boolean publicFlag;

	private String name;

	/**
	 * Always false for this class; a subclass can override it.
	 */
	public boolean isCustom() {
		return false;
	}

	/**
	 * The marketplace registration of this qualification under the license; built-in
	 * qualifications have none.
	 */
	public QualificationLicense getQualificationLicense(License license) {
		// Returns null for any license, so callers must handle null. A subclass can override this
		// to return a registration.
		return null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isPublic() {
		return publicFlag;
	}

	public void setPublic(boolean publicFlag) {
		this.publicFlag = publicFlag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
