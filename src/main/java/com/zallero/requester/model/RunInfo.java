package com.zallero.requester.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Run state kept apart from the run: snapshot header and generation.
 */
@Entity
public class RunInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private boolean snapshotPutToSource;

	private int snapshotGenerationAttemptCount;

	/**
	 * The snapshot header columns in their given order, comma-separated.
	 */
	@Lob
	private String snapshotHeader;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isSnapshotPutToSource() {
		return snapshotPutToSource;
	}

	public void setSnapshotPutToSource(boolean snapshotPutToSource) {
		this.snapshotPutToSource = snapshotPutToSource;
	}

	public int getSnapshotGenerationAttemptCount() {
		return snapshotGenerationAttemptCount;
	}

	public void setSnapshotGenerationAttemptCount(int snapshotGenerationAttemptCount) {
		this.snapshotGenerationAttemptCount = snapshotGenerationAttemptCount;
	}

	/**
	 * The snapshot header columns as one comma-separated list, or null when there are none.
	 */
	public String getSnapshotHeader() {
		return snapshotHeader;
	}

	/**
	 * A new set of the stored columns in their order; changes to it are kept only through the setter.
	 */
	public Set<String> getSnapshotHeaderColumns() {
		return snapshotHeader == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(snapshotHeader.split(",")));
	}

	public void setSnapshotHeaderColumns(Set<String> snapshotHeaderColumns) {
		this.snapshotHeader = snapshotHeaderColumns.isEmpty() ? null : String.join(",", snapshotHeaderColumns);
	}
}
