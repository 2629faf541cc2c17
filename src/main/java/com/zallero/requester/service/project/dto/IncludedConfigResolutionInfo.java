/*
 * Holds two string-keyed machine config maps: one for existing configs and one for configs saved
 * under a new name. processMachineConfigConflicts returns this type and importIncludedConfigs
 * takes it. The fields are final, but the maps are stored and returned as given, so a change made
 * through a getter reaches every holder.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.model.MachineConfig;

import java.util.Map;

public class IncludedConfigResolutionInfo {
    
    /**
     * Existing machine configs.
     */
    private final Map<String, MachineConfig> existedMachineConfigs;
    
    /**
     * Machine configs saved with a new name.
     */
    private final Map<String, MachineConfig> savedWithRenameMachineConfigs;

    public IncludedConfigResolutionInfo(Map<String, MachineConfig> existedMachineConfigs,
            Map<String, MachineConfig> savedWithRenameMachineConfigs) {
        this.existedMachineConfigs = existedMachineConfigs;
        this.savedWithRenameMachineConfigs = savedWithRenameMachineConfigs;
    }

    public Map<String, MachineConfig> getExistedMachineConfigs() {
        return existedMachineConfigs;
    }

    public Map<String, MachineConfig> getSavedWithRenameMachineConfigs() {
        return savedWithRenameMachineConfigs;
    }

}
