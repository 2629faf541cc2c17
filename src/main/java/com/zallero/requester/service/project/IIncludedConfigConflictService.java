/*
 * Declares three operations whose types chain together: machine configs found in a deserialized
 * project feed conflict detection, and a string-keyed map of those conflicts is then processed
 * into an IncludedConfigResolutionInfo.
 */
package com.zallero.requester.service.project;

import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.IncludedConfigResolutionInfo;
import com.zallero.requester.service.project.dto.MachineConfigConflict;

import java.util.Map;
import java.util.Set;

public interface IIncludedConfigConflictService {
    
    Set<MachineConfig> findIncludedConfigsInDeserializedProject(Project source);
    
    Set<MachineConfigConflict> findIncludedConfigConflicts(final Set<MachineConfig> usedMachineConfigs);
    
    IncludedConfigResolutionInfo processMachineConfigConflicts(Project source, 
            Map<String, MachineConfigConflict> machineConfigConflicts);

}
