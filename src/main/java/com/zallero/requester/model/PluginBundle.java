package com.zallero.requester.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A bundle of bot plugins with its versions.
 */
@Entity
public class PluginBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private String version;

	private String latestVersion;

	private String error;

	@OneToMany(mappedBy = "pluginBundle", cascade = CascadeType.ALL)
	private List<Plugin> plugins = new ArrayList<>();

	private String resourceUri;

	/**
	 * Any difference counts, a lower latest version included: version "2.0" with latest "1.9"
	 * reports true. A null latest version never does.
	 */
	public boolean isUpdateAvailable() {
		return latestVersion != null && !latestVersion.equals(version);
	}

	/**
	 * Whether the other bundle, of the same name, has a latest version newer than this one's.
	 */
	public boolean isUpdateAvailable(PluginBundle other) {
		if (other == null || other.getLatestVersion() == null) {
			return false;
		}
		// A bundle with no latest version of its own always counts as older than the other's.
		return latestVersion == null || compareVersions(other.getLatestVersion(), latestVersion) > 0;
	}

	/**
	 * Splits on dots and hyphens and compares part by part, as numbers when both are all digits,
	 * else as strings, and a missing part counts as "0". So "1.10" is above "1.9", "1.0" equals
	 * "1", and "1.0-beta" is above "1.0", because "beta" sorts after "0".
	 */
	private static int compareVersions(String v1, String v2) {
		String[] p1 = v1.split("[.\\-]");
		String[] p2 = v2.split("[.\\-]");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			String a = i < p1.length ? p1[i] : "0";
			String b = i < p2.length ? p2[i] : "0";
			// A digit run too long for a long makes parseLong throw NumberFormatException.
			int result = a.matches("\\d+") && b.matches("\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the download URI of the latest version: the resource URI, laid out as in a Maven
	 *         repository ({@code .../name/version/name-version.jar}), with its version replaced by
	 *         the latest one
	 */
	public String getLatestVersionUri() {
		if (resourceUri == null || latestVersion == null) {
			return resourceUri;
		}
		// ".../foo/1.2/foo-1.2.jar" with latest "1.3" becomes ".../foo/1.3/foo-1.3.jar". A URI
		// with fewer than two slashes is returned unchanged.
		int fileStart = resourceUri.lastIndexOf('/');
		int versionStart = resourceUri.lastIndexOf('/', fileStart - 1);
		if (versionStart < 0) {
			return resourceUri;
		}
		String resourceVersion = resourceUri.substring(versionStart + 1, fileStart);
		// The file name changes only where it holds name-version; otherwise it stays as it is,
		// while the folder still moves to the latest version.
		String fileName = resourceUri.substring(fileStart + 1).replace(name + "-" + resourceVersion, name + "-" + latestVersion);
		return resourceUri.substring(0, versionStart + 1) + latestVersion + "/" + fileName;
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<Plugin> plugins) {
		this.plugins = plugins;
	}

	/**
	 * @return the file name of the latest version
	 */
	public String getLatestVersionName() {
		return fileName(getLatestVersionUri());
	}

	/**
	 * @return the file name of the version the resource URI points at
	 */
	public String getFullName() {
		return fileName(resourceUri);
	}

	/**
	 * The text after the last slash; a URI with no slash is returned whole.
	 */
	private static String fileName(String uri) {
		return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
	}

	public String getResourceUri() {
		return resourceUri;
	}

	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}
}
