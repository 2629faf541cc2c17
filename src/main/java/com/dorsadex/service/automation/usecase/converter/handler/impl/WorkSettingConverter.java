/*
 * Turns work-setting DTOs into WorkSetting entities, singly or as a list; the list form maps each
 * element through the single-item form, so both give the same per-item result.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.WorkSettingDTO;

import java.util.List;
import java.util.stream.Collectors;

public class WorkSettingConverter implements IConverter<WorkSettingDTO, WorkSetting> {

    @Override
    public WorkSetting convert(WorkSettingDTO workSettingDTO) {
        WorkSetting workSetting = new WorkSetting();
        workSetting.setName(workSettingDTO.getName());
        workSetting.setDescription(workSettingDTO.getDescription());
        workSetting.setContentType(workSettingDTO.getContentType());
        // A new UUID is generated on every call, so converting the same DTO twice gives two
        // entities with different public ids.
        workSetting.setPublicId(UUIDUtils.generateUUID());
        workSetting.setUseCaseConfiguration(workSettingDTO.getUseCaseConfiguration());
        workSetting.setIsPrivate(workSettingDTO.isPrivate());
        workSetting.setEnabled(workSettingDTO.isEnabled());
        // Each entity gets its own new ChainVersion instead of a version taken from the DTO.
        workSetting.setVersion(new ChainVersion());
        return workSetting;
    }

    @Override
    public List<WorkSetting> convert(List<WorkSettingDTO> t) {
        // An empty list gives an empty list, and the stream keeps element order.
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
