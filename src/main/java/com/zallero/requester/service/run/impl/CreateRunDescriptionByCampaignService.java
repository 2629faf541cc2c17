/*
 * Builds a new RunDescription for a campaign, seeding it from the campaign's most recent root run
 * when one exists. createRunDescription asks the run service for that run and passes it to the
 * copy helper, which moves over the mapping and, for composite runs, a step description. With no
 * earlier run, an empty description is returned.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.service.run.IRunService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateRunDescriptionByCampaignService {

	@Autowired
	private IRunService runService;

	public RunDescription createRunDescription(long campaignId) {
		RunDescription runDescription = new RunDescription();

		Run lastRun = runService.findLastRootRunByCampaignId(campaignId);

		if (lastRun != null) {
			copySubmissionAndAutomationConfiguration(runDescription, lastRun);
		}
		return runDescription;
	}

	private void copySubmissionAndAutomationConfiguration(RunDescription runDescription, Run lastRun) {
		RunDescription lastRunDescription = lastRun.getDescription();

		// For composite runs the campaign's own step description wins, and the last run's
		// description supplies it only when the campaign's is null.
		if (lastRun.isComposite()) {
			String campaignStepDescription = lastRun.getCampaign().getStepDescription();
			if (campaignStepDescription != null) {
				runDescription.setStepDescription(campaignStepDescription);
			} else {
				runDescription.setStepDescription(lastRunDescription.getStepDescription());
			}
		}

		runDescription.setMapping(lastRunDescription.getMapping());
	}
}
