package com.zallero.crowdcontrol.webharvest.executor;

/**
 * Runs the bot configuration of a step on one record.
 */
public interface IWebharvestTaskExecutor {

	/**
	 * Returns the output of the execution; null when the configuration exported nothing.
	 */
	WebHarvestTaskOutput executeWebHarvestTask(WebharvestTaskInput input) throws Exception;
}
