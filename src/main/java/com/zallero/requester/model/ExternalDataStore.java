/*
 * JPA entity describing one data-store table: its name, archive table name, type, field schema,
 * description, audit users and dates, and an ordered list of columns it owns. The column helpers
 * walk that list in order; getColumnByName matches names ignoring case, while getColumnTypeMap
 * keys by the exact names. clone builds an unsaved copy with fresh column objects and shared
 * references to the users and field schema.
 */
package com.zallero.requester.model;

import com.zallero.account.model.User;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A data store table kept in the data-store database.
 */
@Entity
public class ExternalDataStore implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private User createdBy;

	@ManyToOne(fetch = FetchType.LAZY)
	private User changedBy;

	private String name;

	private String archiveTableName;

	/**
	 * The store owns its columns: cascade ALL persists and deletes them with the store, and
	 * orphanRemoval deletes a column row once it is taken out of this list. The dataStore_id
	 * foreign key lives on the column table.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "dataStore_id")
	private List<ExternalDataStoreColumn> columns = new ArrayList<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private FieldSchema fieldSchema;

	@Enumerated(EnumType.STRING)
	private ExternalDataStoreType type;

	private String uuid;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdated;

	public ExternalDataStore() {
	}

	public ExternalDataStore(ExternalDataStoreType type) {
		this.type = type;
	}

	/**
	 * Returns the first column whose name equals the argument ignoring case; for example, "Price"
	 * finds a column named "PRICE". Columns with a null name are skipped, and a null argument
	 * matches nothing, so the result is null.
	 */
	public ExternalDataStoreColumn getColumnByName(String name) {
		for (ExternalDataStoreColumn column : columns) {
			if (column.getName() != null && column.getName().equalsIgnoreCase(name)) {
				return column;
			}
		}
		return null;
	}

	public boolean isColumnExist(String name) {
		return getColumnByName(name) != null;
	}

	/**
	 * Names come in list order, and null names are included.
	 */
	public List<String> getColumnNames() {
		List<String> result = new ArrayList<>();
		for (ExternalDataStoreColumn column : columns) {
			result.add(column.getName());
		}
		return result;
	}

	/**
	 * LinkedHashMap keeps column order. Names that differ only in case become separate keys, and a
	 * repeated exact name keeps its first position but takes the later column's type.
	 */
	public Map<String, DataStoreColumnType> getColumnTypeMap() {
		Map<String, DataStoreColumnType> result = new LinkedHashMap<>();
		for (ExternalDataStoreColumn column : columns) {
			result.put(column.getName(), column.getType());
		}
		return result;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public User getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(User changedBy) {
		this.changedBy = changedBy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArchiveTableName() {
		return archiveTableName;
	}

	public void setArchiveTableName(String archiveTableName) {
		this.archiveTableName = archiveTableName;
	}

	/**
	 * Returns the live list, so adding or removing columns through it changes what is persisted
	 * and cascaded.
	 */
	public List<ExternalDataStoreColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<ExternalDataStoreColumn> columns) {
		this.columns = columns;
	}

	public FieldSchema getFieldSchema() {
		return fieldSchema;
	}

	public void setFieldSchema(FieldSchema fieldSchema) {
		this.fieldSchema = fieldSchema;
	}

	public ExternalDataStoreType getType() {
		return type;
	}

	public void setType(ExternalDataStoreType type) {
		this.type = type;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@Override
	public ExternalDataStore clone() {
		// id is left null so the copy is saved as a new row. The uuid, dates and audit users are
		// copied as they are.
		ExternalDataStore copy = new ExternalDataStore();
		copy.createdBy = createdBy;
		copy.changedBy = changedBy;
		copy.name = name;
		copy.archiveTableName = archiveTableName;
		// Each column is rebuilt from only its type and name, so no column object is shared with
		// the source. A null list stays null in the copy.
		if (columns != null) {
			for (ExternalDataStoreColumn column : columns) {
				ExternalDataStoreColumn columnCopy = new ExternalDataStoreColumn();
				columnCopy.setType(column.getType());
				columnCopy.setName(column.getName());
				copy.columns.add(columnCopy);
			}
		} else {
			copy.columns = null;
		}
		copy.fieldSchema = fieldSchema;
		copy.type = type;
		copy.uuid = uuid;
		copy.description = description;
		copy.creationDate = creationDate;
		copy.lastUpdated = lastUpdated;
		return copy;
	}
}
