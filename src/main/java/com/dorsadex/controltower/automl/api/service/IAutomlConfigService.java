package com.dorsadex.controltower.automl.api.service;

import com.dorsadex.controltower.automl.api.model.AutomlConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlUpdateConfigDTO;

/**
 * The AutoML configurations of campaign definitions, kept by the AutoML service.
 */
public interface IAutomlConfigService {

	/**
	 * Creates or replaces the configuration of the request's definition.
	 */
	AutomlConfigDTO saveOrUpdate(AutomlUpdateConfigDTO updateConfig);

	/**
	 * Asks the service to recommend models from the results of a finished training business
	 * process.
	 */
	void createRecommendation(String rootRunUuid);
}
