/*
 * Holds a list of bidirectional converters that is fixed at construction and a list of versions
 * that is set separately through setVersions.
 */
package com.dorsadex.requester.service.packageconversion;

import java.util.List;

public class PackageConverterRegistryRecord {
	private List<String> versions;
	private List<IBidirectionalProjectXmlConverter> converters;

	/**
	 * The versions list stays null until setVersions is called, and until then toString prints it
	 * as null.
	 */
	public PackageConverterRegistryRecord(List<IBidirectionalProjectXmlConverter> converters) {
		super();
		this.converters = converters;
	}

	public List<String> getVersions() {
		return versions;
	}

	public void setVersions(List<String> versions) {
		this.versions = versions;
	}

	public List<IBidirectionalProjectXmlConverter> getConverters() {
		return converters;
	}

	@Override
	public String toString() {
		return "PackageConverterRegistryRecord [versions=" + versions + ", converters=" + converters + "]";
	}

}
