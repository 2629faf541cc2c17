/*
 * Persistent counter of how many records of one source type a hit holds, and how many of those are
 * marked as gold. Callers step the counts one at a time with the add methods or set them outright.
 */
package com.zallero.requester.model;

import com.zallero.model.enums.ContentItemSourceEnum;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * How many records of a source a hit holds.
 */
@Entity
public class HitRecordSource implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Lazy link to the owning hit.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit hit;

	@Enumerated(EnumType.STRING)
	private ContentItemSourceEnum type;

	/**
	 * Both counts are primitive ints that start at 0, so a new source created with a type counts
	 * from zero.
	 */
	private int recordCount;

	private int markedAsGoldCount;

	public HitRecordSource() {
	}

	public HitRecordSource(ContentItemSourceEnum type) {
		this.type = type;
	}

	/**
	 * Adds one per call: three calls on a new source leave recordCount at 3. There is no check
	 * against int overflow.
	 */
	public void addRecordCount() {
		recordCount++;
	}

	/**
	 * Counted separately from recordCount, so nothing here keeps it at or below recordCount.
	 */
	public void addMarkedAsGoldCount() {
		markedAsGoldCount++;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setHit(AwsHit hit) {
		this.hit = hit;
	}

	public ContentItemSourceEnum getType() {
		return type;
	}

	public void setType(ContentItemSourceEnum type) {
		this.type = type;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getMarkedAsGoldCount() {
		return markedAsGoldCount;
	}

	public void setMarkedAsGoldCount(int markedAsGoldCount) {
		this.markedAsGoldCount = markedAsGoldCount;
	}
}
