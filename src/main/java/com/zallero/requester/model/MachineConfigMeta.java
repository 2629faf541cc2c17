/*
 * Static entry points for dotted property paths that start at a MachineConfig. Example:
 * version().chainUuid() gives "version.chainUuid". The private constructor keeps the class from
 * being instantiated.
 */
package com.zallero.requester.model;

/**
 * Property paths of {@link MachineConfig}.
 */
public final class MachineConfigMeta {

	private MachineConfigMeta() {
	}

	public static MetaPath.ChainVersionPath version() {
		return new MetaPath.ChainVersionPath("version");
	}

	public static MetaPath.MachineWorkSettingPath machineWorkSetting() {
		return new MetaPath.MachineWorkSettingPath("machineWorkSetting");
	}
}
