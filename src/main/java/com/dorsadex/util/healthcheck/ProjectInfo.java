package com.dorsadex.util.healthcheck;

/**
 * The build the application runs: its version and the revision and branch it was built from.
 */
public class ProjectInfo {

	private final String version;

	private final String revision;

	private final String shortRevision;

	/**
	 * Holds the branch name, read from git.branch.
	 */
	private final String path;

	/**
	 * Four strings in a row: swapped arguments still compile.
	 */
	public ProjectInfo(String version, String revision, String shortRevision, String path) {
		this.version = version;
		this.revision = revision;
		this.shortRevision = shortRevision;
		this.path = path;
	}

	public String getVersion() {
		return version;
	}

	public String getRevision() {
		return revision;
	}

	public String getShortRevision() {
		return shortRevision;
	}

	/**
	 * @return the branch the build was made from
	 */
	public String getPath() {
		return path;
	}
}
