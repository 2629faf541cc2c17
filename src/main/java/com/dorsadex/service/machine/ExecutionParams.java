/*
 * A serializable holder for submissions, run, campaign, machine source and included configs. The
 * second constructor derives a new holder that has new submissions but reuses the other four
 * references of a base holder.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.SubmissionDto;
import com.zallero.requester.model.MachineCampaignSource;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Class wraps all params required for machine campaign execution
 */
public class ExecutionParams implements Serializable {

	private static final long serialVersionUID = 1299161032088334526L;
	
	private List<SubmissionDto> submissions;
	private RunDto run;
	private CampaignDto campaign; 
	private MachineCampaignSource machineSource;
	private Map<String, String> includedConfigs; 
	
	public ExecutionParams(List<SubmissionDto> submissions, RunDto run, CampaignDto campaign,
			MachineCampaignSource machineSource, Map<String, String> includedConfigs) {
		this.submissions = submissions;
		this.run = run;
		this.campaign = campaign;
		this.machineSource = machineSource;
		this.includedConfigs = includedConfigs;
	}

	/**
	 * The run, campaign, source and config map are shared by reference with the base holder, so a
	 * change to the base's config map is also visible through the derived one.
	 */
	public ExecutionParams(List<SubmissionDto> newSubmissions, ExecutionParams baseExecutionParams) {
		this(newSubmissions, 
				baseExecutionParams.run, 
				baseExecutionParams.campaign, 
				baseExecutionParams.machineSource, 
				baseExecutionParams.includedConfigs);
	}

	public List<SubmissionDto> getSubmissions() {
		return submissions;
	}

	public RunDto getRun() {
		return run;
	}

	public CampaignDto getCampaign() {
		return campaign;
	}

	public MachineCampaignSource getMachineSource() {
		return machineSource;
	}

	public Map<String, String> getIncludedConfigs() {
		return includedConfigs;
	}

}
