/*
 * Pairs a MachineConfig with a fixed snapshot of one tag's attributes.
 */
package com.zallero.requester.service.usecase;

import com.zallero.requester.model.MachineConfig;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class MachineConfigTagUsage {

	private MachineConfig containingConfig;
	private ImmutableMap<String, String> attributes;

	public MachineConfigTagUsage(MachineConfig containingConfig, Map<String, String> attrs) {
		this.containingConfig = containingConfig;
		// copyOf takes a snapshot, so later changes to attrs are not seen. A null key or value in
		// attrs makes it throw NullPointerException.
		this.attributes = ImmutableMap.copyOf(attrs);
	}

	public MachineConfig getContainingConfig() {
		return containingConfig;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// Prints only the config's id, and a null containing config throws NullPointerException
		// here.
		return "MachineConfigTagUsage [containingConfig=" + containingConfig.getId() + ", attributes=" + attributes + "]";
	}


}
