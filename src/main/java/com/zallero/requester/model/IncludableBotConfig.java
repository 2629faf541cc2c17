package com.zallero.requester.model;

/**
 * A bot configuration that other configurations can include by its inclusion code.
 */
public interface IncludableBotConfig {

	String getUuid();

	/**
	 * May equal the uuid; MachineConfig.clone then gives the copy its new uuid as code.
	 */
	String getInclusionCode();

	String getContent();
}
