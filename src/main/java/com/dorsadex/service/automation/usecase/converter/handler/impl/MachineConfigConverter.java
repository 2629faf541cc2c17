/*
 * Builds a MachineConfig from a MachineConfigDTO by copying its name, description, deleted flag,
 * type, inclusion code, JSON parameters and source type. It then adds a uuid and a new
 * ChainVersion. Lists convert in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineConfig;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.MachineConfigDTO;

import java.util.List;
import java.util.stream.Collectors;

public class MachineConfigConverter implements IConverter<MachineConfigDTO, MachineConfig> {
    @Override
    public MachineConfig convert(MachineConfigDTO machineConfigDTO) {
        MachineConfig machineConfig = new MachineConfig();
        machineConfig.setName(machineConfigDTO.getName());
        machineConfig.setDescription(machineConfigDTO.getDescription());
        machineConfig.setDeleted(machineConfigDTO.isDeleted());
        machineConfig.setMachineWorkSettingType(machineConfigDTO.getMachineWorkSettingType());
        machineConfig.setInclusionCode(machineConfigDTO.getInclusionCode());
        // The JSON parameters are passed through as the DTO holds them, and nothing here parses
        // them.
        machineConfig.setJsonParams(machineConfigDTO.getJsonParams());
        machineConfig.setSourceType(machineConfigDTO.getSourceType());
        machineConfig.setUuid(UUIDUtils.generateUUID());
        // Each converted config gets its own new ChainVersion instance, so no two results share
        // one.
        machineConfig.setVersion(new ChainVersion());
        return machineConfig;
    }

    @Override
    public List<MachineConfig> convert(List<MachineConfigDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
