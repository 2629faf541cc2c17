/*
 * Builds a CompositeWorkSetting from its DTO by copying name, description, content type, enabled
 * flag and quality threshold. It also adds a publicId and a version, neither of which comes from
 * the DTO. Lists map in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.CompositeWorkSettingDTO;

import java.util.List;
import java.util.stream.Collectors;

public class CompositeWorkSettingConverter implements IConverter<CompositeWorkSettingDTO, CompositeWorkSetting> {
    @Override
    public CompositeWorkSetting convert(CompositeWorkSettingDTO compositeWorkSettingDTO) {
        CompositeWorkSetting workSetting = new CompositeWorkSetting();
        workSetting.setName(compositeWorkSettingDTO.getName());
        workSetting.setDescription(compositeWorkSettingDTO.getDescription());
        workSetting.setContentType(compositeWorkSettingDTO.getContentType());
        // The public id comes from UUIDUtils.generateUUID, and the version is a new ChainVersion
        // from its no-argument constructor, so the DTO cannot set either one.
        workSetting.setPublicId(UUIDUtils.generateUUID());
        workSetting.setEnabled(compositeWorkSettingDTO.isEnabled());
        workSetting.setVersion(new ChainVersion());
        workSetting.setAutomationQualityThreshold(compositeWorkSettingDTO.getAutomationQualityThreshold());
        return workSetting;
    }

    @Override
    public List<CompositeWorkSetting> convert(List<CompositeWorkSettingDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
