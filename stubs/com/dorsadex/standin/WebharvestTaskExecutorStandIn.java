// Stand-in for the execution part of the web-harvest scraper engine (the engine that runs the bot
// configurations of machine steps is served by no registry). It reads each record's bot
// configuration with the engine's configuration parser and then reports the record as not
// executed, so the record goes through the failure path of the bot record execution.
package com.dorsadex.standin;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.exception.ParserException;

import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.executor.IWebharvestTaskExecutor;
import com.zallero.crowdcontrol.webharvest.executor.WebHarvestTaskOutput;
import com.zallero.crowdcontrol.webharvest.executor.WebharvestTaskInput;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;

/**
 * Checks the bot configuration of the step (and the configurations it includes) and fails the
 * record with a message naming the step, since no engine is here to run it.
 */
@Component("localExecutor")
public class WebharvestTaskExecutorStandIn implements IWebharvestTaskExecutor {

	private static final Logger logger = LoggerFactory.getLogger(WebharvestTaskExecutorStandIn.class);

	@Override
	public WebHarvestTaskOutput executeWebHarvestTask(WebharvestTaskInput input) throws Exception {
		CampaignDto step = input.getCampaign();
		String stepTitle = step == null ? null : step.getTitle();
		String content = step == null ? null : step.getMachineConfig();
		if (StringUtils.isBlank(content)) {
			throw new ParserException(String.format("Step '%s' has no bot configuration", stepTitle));
		}

		ScraperConfiguration configuration = WebHarvestUtil.createScraperConfigurationFromContent(content);
		int includedCount = 0;
		Map<String, String> includedConfigs = input.getIncludedConfigs();
		if (includedConfigs != null) {
			for (Map.Entry<String, String> included : includedConfigs.entrySet()) {
				if (StringUtils.isNotBlank(included.getValue())) {
					WebHarvestUtil.createScraperConfigurationFromContent(included.getValue());
					includedCount++;
				}
			}
		}

		Long hitId = input.getTaskItem() != null && input.getTaskItem().getSubmission() != null
				? input.getTaskItem().getSubmission().getAwsHitId() : null;
		logger.warn("Bot record {} of step '{}' was not executed: no web-harvest engine to run its configuration", hitId,
				stepTitle);
		throw new UnsupportedOperationException(String.format(
				"Bot record %s of step '%s' was not executed: the web-harvest engine that runs bot configurations is "
						+ "not available here (configuration read: %d operations, %d included configurations)",
				hitId, stepTitle, configuration.getOperations().size(), includedCount));
	}
}
