package com.dorsadex.controltower.automl.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A model family of the AutoML service with the versions trained of it.
 */
public class AutomlHyperModelDTO {

	private String name;

	/**
	 * Empty, not null, for new instances and when the JSON omits it. The setter may still store
	 * null.
	 */
	private List<String> versions = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getVersions() {
		return versions;
	}

	public void setVersions(List<String> versions) {
		this.versions = versions;
	}
}
