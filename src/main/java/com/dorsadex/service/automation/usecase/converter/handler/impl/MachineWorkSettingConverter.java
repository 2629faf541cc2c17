/*
 * Builds a MachineWorkSetting from its DTO by copying name, description, content type, machine
 * work setting type and enabled flag. It adds a publicId and a new ChainVersion. Lists convert in
 * order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.MachineWorkSettingDTO;

import java.util.List;
import java.util.stream.Collectors;

public class MachineWorkSettingConverter implements IConverter<MachineWorkSettingDTO, MachineWorkSetting> {
    @Override
    public MachineWorkSetting convert(MachineWorkSettingDTO machineWorkSettingDTO) {
        MachineWorkSetting workSetting = new MachineWorkSetting();
        workSetting.setName(machineWorkSettingDTO.getName());
        workSetting.setDescription(machineWorkSettingDTO.getDescription());
        workSetting.setContentType(machineWorkSettingDTO.getContentType());
        // The public id comes from UUIDUtils.generateUUID and never from the DTO, and each result
        // gets a new ChainVersion.
        workSetting.setPublicId(UUIDUtils.generateUUID());
        workSetting.setMachineWorkSettingType(machineWorkSettingDTO.getMachineWorkSettingType());
        workSetting.setEnabled(machineWorkSettingDTO.isEnabled());
        workSetting.setVersion(new ChainVersion());
        return workSetting;
    }

    @Override
    public List<MachineWorkSetting> convert(List<MachineWorkSettingDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
