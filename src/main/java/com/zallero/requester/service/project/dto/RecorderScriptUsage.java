/*
 * Pairs a recorder script with a machine config so usages can be kept in hash-based sets. Equality
 * and hashing use the config's own equals but compare the script only by UUID. So two distinct
 * script objects with the same UUID on the same config count as one usage.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.RecorderScript;

import java.util.Objects;

public class RecorderScriptUsage {
	private final RecorderScript recorderScript;
	private final MachineConfig machineConfig;

	public RecorderScriptUsage(RecorderScript recorderScript, MachineConfig machineConfig) {
		this.machineConfig = machineConfig;
		this.recorderScript = recorderScript;
	}

	public RecorderScript getRecorderScript() {
		return recorderScript;
	}

	public MachineConfig getMachineConfig() {
		return machineConfig;
	}
	
	
	@Override
	public int hashCode() {
		// Hashes the script's UUID rather than the script, consistent with equals, so it requires
		// a non-null script.
		return Objects.hash(machineConfig, recorderScript.getUuid());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RecorderScriptUsage other = (RecorderScriptUsage) obj;
		if (!Objects.equals(machineConfig, other.machineConfig)) {
			return false;
		}
		// When this usage has a script, the other must also have one, and it must carry an equal
		// UUID.
		if (recorderScript != null && other.getRecorderScript() == null) {
			return false;
		}
		if (recorderScript != null && !recorderScript.getUuid().equals(other.getRecorderScript().getUuid())) {
			return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		return "RecorderScriptUsage [recorderScript=" + recorderScript + ", machineConfig=" + machineConfig + "]";
	}
	
}
