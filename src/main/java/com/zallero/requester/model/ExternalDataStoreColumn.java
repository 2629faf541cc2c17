/*
 * Persistent column definition, holding a name and a type, that belongs to an external data store.
 * The link to the store is read-only in this mapping, so the foreign key column has to be written
 * by some other mapping.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.DataStoreColumnType;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A column of a data store.
 */
@Entity
public class ExternalDataStoreColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Because it is neither insertable nor updatable, calling setDataStore changes only the
	 * in-memory object; dataStore_id is never written through this field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "dataStore_id", insertable = false, updatable = false)
	private ExternalDataStore dataStore;

	/**
	 * Stored by constant name, so constants may be reordered but not renamed.
	 */
	@Enumerated(EnumType.STRING)
	private DataStoreColumnType type;

	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Excluded from XML binding, so marshalling a column does not pull in its lazy store.
	 */
	@XmlTransient
	public ExternalDataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(ExternalDataStore dataStore) {
		this.dataStore = dataStore;
	}

	public DataStoreColumnType getType() {
		return type;
	}

	public void setType(DataStoreColumnType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
