/*
 * Mutable bean with no behaviour of its own. It holds a step's additional-data settings: the
 * source file id, gold percentage, block size, whether data repeats, whether the gold bucket is
 * used, and the step number.
 */
package com.zallero.requester.model;

/**
 * Description of the additional (gold) data of a run step, kept as JSON.
 */
public class AdditionalDataDescr {

	/**
	 * Boxed, so it is null after the no-argument constructor until set; the full constructor
	 * always sets it from a primitive boolean.
	 */
	private Boolean useGoldBucket;

	private Integer step;

	private Integer goldPercentage;

	private boolean repeated;

	private Integer blockSize;

	private long fileId;

	public AdditionalDataDescr() {
	}

	public AdditionalDataDescr(long fileId, Integer goldPercentage, boolean repeated, Integer blockSize, boolean useGoldBucket,
			Integer step) {
		this.fileId = fileId;
		this.goldPercentage = goldPercentage;
		this.repeated = repeated;
		this.blockSize = blockSize;
		this.useGoldBucket = useGoldBucket;
		this.step = step;
	}

	/**
	 * Returns a Boolean that may be null, so using it directly in a condition throws
	 * NullPointerException when the value was never set.
	 */
	public Boolean isUseGoldBucket() {
		return useGoldBucket;
	}

	public void setUseGoldBucket(Boolean useGoldBucket) {
		this.useGoldBucket = useGoldBucket;
	}

	public Integer getStep() {
		return step;
	}

	public void setStep(Integer step) {
		this.step = step;
	}

	public Integer getGoldPercentage() {
		return goldPercentage;
	}

	public void setGoldPercentage(Integer goldPercentage) {
		this.goldPercentage = goldPercentage;
	}

	public boolean isRepeated() {
		return repeated;
	}

	public void setRepeated(boolean repeated) {
		this.repeated = repeated;
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
}
