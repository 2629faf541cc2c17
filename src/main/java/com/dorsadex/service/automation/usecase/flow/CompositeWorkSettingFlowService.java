/*
 * Turns a file on disk into a CompositeWorkSetting and tags it with a work category. The shared
 * generic converter first builds a CompositeWorkSettingDTO from the path, then maps that DTO to
 * the entity. The result is only returned and is not saved here; the repository is only exposed
 * through its getter.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.dorsadex.repository.usecase.ICompositeWorkSettingRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.CompositeWorkSettingDTO;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompositeWorkSettingFlowService {
    private static final Logger logger = LoggerFactory.getLogger(CompositeWorkSettingFlowService.class);

    private final IGenericGenerateService<CompositeWorkSettingDTO, CompositeWorkSetting> settingGenerateService;
    private final ICompositeWorkSettingRepository workSettingRepository;

    @Autowired
    public CompositeWorkSettingFlowService(ICompositeWorkSettingRepository workSettingRepository) {
        // The converter is created by this service with the DTO class it should produce, rather
        // than injected by Spring.
        this.settingGenerateService = new GenericGenerateService<>(CompositeWorkSettingDTO.class);
        this.workSettingRepository = workSettingRepository;
    }

    public ICompositeWorkSettingRepository getWorkSettingRepository() {
        return workSettingRepository;
    }

    /**
     * Returns null, after logging an error, when mapping yields nothing, so callers must check the
     * result before using it.
     */
    public CompositeWorkSetting createWorkSetting(WorkCategory workCategory, Path path) {
        CompositeWorkSettingDTO compositeWorkSettingDTO = settingGenerateService.processDTOObject(path);
        CompositeWorkSetting workSetting = settingGenerateService.processObject(compositeWorkSettingDTO);
        if (workSetting != null) {
            workSetting.setCategory(workCategory);
        } else {
            logger.error("Composite Work Setting cannot be created");
        }
        return workSetting;
    }
}
