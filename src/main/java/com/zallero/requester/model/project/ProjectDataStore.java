package com.zallero.requester.model.project;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.ExternalDataStore;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data store exported with a {@link Project}; its rows travel as a CSV file of the package archive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectDataStore implements XmlExportImportObject {

	private Long id;

	private ExternalDataStore dataStore;

	/**
	 * No-argument constructor for JAXB unmarshalling.
	 */
	public ProjectDataStore() {
	}

	public ProjectDataStore(ExternalDataStore dataStore) {
		this.dataStore = dataStore;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public ExternalDataStore getDataStore() {
		return dataStore;
	}
}
