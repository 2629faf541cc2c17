/*
 * Copies the type and value of each work-setting item DTO into a new WorkSettingItem; the list
 * overload maps every element through the single-item converter and keeps order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.usecase.WorkSettingItem;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.WorkSettingItemDTO;

import java.util.List;
import java.util.stream.Collectors;

public class WorkSettingItemConverter implements IConverter<WorkSettingItemDTO, WorkSettingItem> {
    @Override
    public WorkSettingItem convert(WorkSettingItemDTO workSettingItemDTO) {
        // Only type and value are carried over, and every other field of the new item keeps its
        // default.
        WorkSettingItem workSettingItem = new WorkSettingItem();
        workSettingItem.setType(workSettingItemDTO.getType());
        workSettingItem.setValue(workSettingItemDTO.getValue());
        return workSettingItem;
    }

    @Override
    public List<WorkSettingItem> convert(List<WorkSettingItemDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
