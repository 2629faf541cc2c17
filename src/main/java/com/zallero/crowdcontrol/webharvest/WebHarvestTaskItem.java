/*
 * Bundles the run, step and record that one bot execution works on. Each part is stored by
 * reference and may be null.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Run, step and record that one bot execution works on.
 */
public class WebHarvestTaskItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared reference: changes made through the run object show in every item that holds it.
	 */
	private RunDto run;
	private CampaignDto campaignDto;
	private SubmissionDto submission;

	public RunDto getRun() {
		return run;
	}

	public void setRun(RunDto run) {
		this.run = run;
	}

	public CampaignDto getCampaignDto() {
		return campaignDto;
	}

	public void setCampaignDto(CampaignDto campaignDto) {
		this.campaignDto = campaignDto;
	}

	public SubmissionDto getSubmission() {
		return submission;
	}

	public void setSubmission(SubmissionDto submission) {
		this.submission = submission;
	}
}
