/*
 * Maps one node of a repository index tree from JSON, skipping unknown properties, with child
 * nodes nested in the same type. The type string classifies a node through the is-checks.
 * isJarPackaging picks out main jar files. getArtifactInfo turns the node's coordinates, path and
 * name into an ArtifactInfo whose URI is left unset.
 */
package com.dorsadex.service.artifact.repo.nexus;

import java.util.ArrayList;
import java.util.List;

import com.dorsadex.service.artifact.repo.ArtifactInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A node of the Nexus repository index tree: a group ("G"), an artifact ("A"), a version ("V") or
 * a file ("artifact").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexNode {

	private static final String TYPE_GROUP = "G";

	private static final String TYPE_ARTIFACT = "A";

	private static final String TYPE_VERSION = "V";

	private static final String TYPE_FILE = "artifact";

	private static final String JAR = "jar";

	private String type;

	private boolean leaf;

	private String nodeName;

	private String path;

	private String groupId;

	private String artifactId;

	private String version;

	private String packaging;

	private String extension;

	private String classifier;

	/**
	 * Starts empty, so a node whose JSON omits children gives an empty list rather than null.
	 */
	private List<IndexNode> children = new ArrayList<>();

	@JsonIgnore
	public boolean isGroup() {
		return TYPE_GROUP.equals(type);
	}

	@JsonIgnore
	public boolean isArtifact() {
		return TYPE_ARTIFACT.equals(type);
	}

	@JsonIgnore
	public boolean isVersion() {
		return TYPE_VERSION.equals(type);
	}

	/**
	 * @return whether this is the main jar file of a version (no classifier, such as sources)
	 */
	@JsonIgnore
	public boolean isJarPackaging() {
		// Extension wins over packaging when present: extension "jar" with packaging "bundle"
		// counts, extension "pom" with packaging "jar" does not. Any non-empty classifier, such as
		// "sources", rules the file out.
		return TYPE_FILE.equals(type) && (classifier == null || classifier.isEmpty())
				&& JAR.equals(extension != null ? extension : packaging);
	}

	@JsonIgnore
	public ArtifactInfo getArtifactInfo() {
		// nodeName becomes the file name; fields absent from the JSON are passed on as null.
		return new ArtifactInfo(groupId, artifactId, version, path, nodeName);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	@JsonProperty("version")
	public void setVersion(String version) {
		this.version = version;
	}

	public void setPackaging(String packaging) {
		this.packaging = packaging;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}

	public List<IndexNode> getChildren() {
		return children;
	}

	public void setChildren(List<IndexNode> children) {
		this.children = children;
	}
}
