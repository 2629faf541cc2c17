package com.dorsadex.service.artifact.repo;

/**
 * One file of an artifact repository: its Maven coordinates, its path in the repository and the
 * URI it is downloaded from.
 */
public class ArtifactInfo {

	private String groupId;

	private String artifactId;

	private String version;

	private String path;

	private String fileName;

	/**
	 * Not set by either constructor; null until setArtifactUri is called.
	 */
	private String artifactUri;

	public ArtifactInfo() {
	}

	public ArtifactInfo(String groupId, String artifactId, String version, String path, String fileName) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.path = path;
		this.fileName = fileName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return the path of the file in the repository, starting with a slash
	 */
	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	public String getArtifactUri() {
		return artifactUri;
	}

	public void setArtifactUri(String artifactUri) {
		this.artifactUri = artifactUri;
	}

	/**
	 * @return the coordinates as {@code groupId:artifactId:version}
	 */
	public String getGav() {
		// Example: org.example, demo and 1.0 give org.example:demo:1.0; a null part prints as
		// null.
		return groupId + ":" + artifactId + ":" + version;
	}

	/**
	 * @return the coordinates as a relative directory path, laid out as in a Maven repository
	 */
	public String getGavAsPath() {
		// Example: org.example, demo and 1.0 give org/example/demo/1.0; only dots in the group
		// become slashes. A null groupId throws NullPointerException.
		return groupId.replace('.', '/') + "/" + artifactId + "/" + version;
	}

	@Override
	public String toString() {
		return getGav() + " (" + fileName + ")";
	}
}
