/*
 * Holds a record given to a bot, as a numeric id and as a record object.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Record submitted to a bot.
 */
public class SubmissionDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set separately from awsHit.getId(), so the two can differ.
	 */
	private Long awsHitId;
	private AwsHitDto awsHit;

	public Long getAwsHitId() {
		return awsHitId;
	}

	public void setAwsHitId(Long awsHitId) {
		this.awsHitId = awsHitId;
	}

	public AwsHitDto getAwsHit() {
		return awsHit;
	}

	public void setAwsHit(AwsHitDto awsHit) {
		this.awsHit = awsHit;
	}
}
