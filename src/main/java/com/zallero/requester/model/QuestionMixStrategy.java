/*
 * Persists the settings for mixing gold and regular records in a run: a gold percentage, a ratio
 * flag, a block size, a gold item count, a repeat flag and two row counts. clone copies every
 * setting except the id, so the copy is a new unsaved entity that gets its own generated id when
 * saved, instead of sharing the original's row.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * How gold and regular records are mixed in a run.
 */
@Entity
public class QuestionMixStrategy implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Boxed, so it can be null, unlike the int fields, which default to 0.
	 */
	private Integer goldPercentage;

	private boolean goldRatio;

	private int blockSize;

	private int goldItemSize;

	private boolean repeated;

	/**
	 * Starts at 0 while mainRows starts at null, so a new strategy reports no extra rows but an
	 * unknown main row count.
	 */
	private Integer additionalRows = 0;

	private Integer mainRows;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getGoldPercentage() {
		return goldPercentage;
	}

	public void setGoldPercentage(Integer goldPercentage) {
		this.goldPercentage = goldPercentage;
	}

	public boolean isGoldRatio() {
		return goldRatio;
	}

	public void setGoldRatio(boolean goldRatio) {
		this.goldRatio = goldRatio;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getGoldItemSize() {
		return goldItemSize;
	}

	public void setGoldItemSize(int goldItemSize) {
		this.goldItemSize = goldItemSize;
	}

	public boolean isRepeated() {
		return repeated;
	}

	public void setRepeated(boolean repeated) {
		this.repeated = repeated;
	}

	public Integer getAdditionalRows() {
		return additionalRows;
	}

	public void setAdditionalRows(Integer additionalRows) {
		this.additionalRows = additionalRows;
	}

	public Integer getMainRows() {
		return mainRows;
	}

	public void setMainRows(Integer mainRows) {
		this.mainRows = mainRows;
	}

	@Override
	public QuestionMixStrategy clone() {
		// Builds a new instance rather than calling super.clone(), so no
		// CloneNotSupportedException can arise and the id stays null; the Integer fields are
		// shared by reference, which is harmless because Integer is immutable.
		QuestionMixStrategy copy = new QuestionMixStrategy();
		copy.goldPercentage = goldPercentage;
		copy.goldRatio = goldRatio;
		copy.blockSize = blockSize;
		copy.goldItemSize = goldItemSize;
		copy.repeated = repeated;
		copy.additionalRows = additionalRows;
		copy.mainRows = mainRows;
		return copy;
	}
}
