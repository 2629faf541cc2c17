package com.zallero.requester.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Run state kept apart from the run: snapshot header and generation.
 */
@Entity
public class RunInfo implements Serializable {

	/**
	 * Only a version number; the class keeps the default identity equality.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private boolean snapshotPutToSource;

	private int snapshotGenerationAttemptCount;

	/**
	 * Header columns are loaded with every RunInfo by a separate select. As a HashSet they hold no
	 * duplicates and keep no order.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Set<String> snapshotHeaderColumns = new HashSet<>();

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
		// Join order follows set iteration, not insertion. {"a","b"} may give "a,b" or "b,a". An
		// empty set gives null, never "".
		return snapshotHeaderColumns.isEmpty() ? null : String.join(",", snapshotHeaderColumns);
	}

	public Set<String> getSnapshotHeaderColumns() {
		return snapshotHeaderColumns;
	}

	public void setSnapshotHeaderColumns(Set<String> snapshotHeaderColumns) {
		this.snapshotHeaderColumns = snapshotHeaderColumns;
	}
}
