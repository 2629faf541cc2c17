package com.dorsadex.controltower.automl.api.service;

import java.util.List;

import com.dorsadex.controltower.automl.api.model.AutomlHyperModelDTO;

/**
 * The models the AutoML service has trained.
 */
public interface IAutomlHyperModelService {

	/**
	 * The client returns an empty list, not null, when the service sends no body.
	 */
	List<AutomlHyperModelDTO> getHyperModels();
}
