/*
 * Abstract persistent base for stored files, holding a type string, an encoding, a separator, a
 * name, a uuid, a creation date, and links to a run and a data store. With the JOINED inheritance
 * strategy, each subclass keeps its own fields in a separate table joined to this one by id.
 */
package com.zallero.requester.model;

import com.zallero.model.DataStore;
import java.io.Serializable;
import java.util.Date;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A stored file.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class FileBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * A free-form string, unlike the subclass's enum file data type.
	 */
	private String type;

	private String fileEncoding;

	/**
	 * Lazy; its getter is also left out of XML binding.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Run run;

	private String uuid;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	/**
	 * The backticks make the column name a quoted identifier, so the database reads separator as a
	 * name even where it is a keyword.
	 */
	@Column(name = "`separator`")
	private String separator;

	private String name;

	/**
	 * Persisting or merging a file carries over to a new or detached data store, but removing a
	 * file does not remove the store.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
	private DataStore dataStore;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	/**
	 * Excluded from XML binding, so marshalling a file neither writes the run nor touches its lazy
	 * proxy.
	 */
	@XmlTransient
	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}
}
