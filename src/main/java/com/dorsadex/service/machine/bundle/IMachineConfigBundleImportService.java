/*
 * Contract for creating or updating machine configs from a bundle's jar content and its parsed
 * Maven model, returning the resulting configs.
 */
package com.dorsadex.service.machine.bundle;

import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.machine.MachineConfigBundle;
import com.dorsadex.service.machine.bundle.jar.ConfigBundleJarContent;

import java.util.List;

import org.apache.maven.model.Model;

public interface IMachineConfigBundleImportService {
	List<MachineConfig> importMachineConfigsFromBundle(MachineConfigBundle bundle, ConfigBundleJarContent content, Model model);
}
