package com.zallero.crowdcontrol.webharvest;

/**
 * Kind of model training a bot step runs.
 */
public enum TrainingType {
	/**
	 * name() and valueOf() use these names, so renaming one changes its text form.
	 */
	IE_FIXED,
	HPO,
	SEARCH_ENGINE_2_0
}
