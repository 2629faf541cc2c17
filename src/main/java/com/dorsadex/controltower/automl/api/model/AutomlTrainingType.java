package com.dorsadex.controltower.automl.api.model;

/**
 * The training modes of the AutoML service; the names match the bots' training types.
 */
public enum AutomlTrainingType {
	/**
	 * Sent by constant name, so renaming a constant changes the wire value.
	 */
	HPO, SEARCH_ENGINE_2_0, IE_FIXED
}
