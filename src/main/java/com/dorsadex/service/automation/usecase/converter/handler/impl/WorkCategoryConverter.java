/*
 * Builds a WorkCategory from a WorkCategoryDTO by copying name, description, executing type, and
 * the private, automation and enabled flags. It sets a publicId from UUIDUtils. Lists map in
 * order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.WorkCategoryDTO;

import java.util.List;
import java.util.stream.Collectors;

public class WorkCategoryConverter implements IConverter<WorkCategoryDTO, WorkCategory> {
    @Override
    public WorkCategory convert(WorkCategoryDTO workCategoryDTO) {
        WorkCategory workCategory = new WorkCategory();
        workCategory.setName(workCategoryDTO.getName());
        workCategory.setDescription(workCategoryDTO.getDescription());
        workCategory.setExecutingType(workCategoryDTO.getExecutingType());
        // The public id is the one value not taken from the DTO, and the flags are read through
        // the is-getters.
        workCategory.setPublicId(UUIDUtils.generateUUID());
        workCategory.setPrivate(workCategoryDTO.isPrivate());
        workCategory.setAutomation(workCategoryDTO.isAutomation());
        workCategory.setEnabled(workCategoryDTO.isEnabled());
        return workCategory;
    }

    @Override
    public List<WorkCategory> convert(List<WorkCategoryDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
