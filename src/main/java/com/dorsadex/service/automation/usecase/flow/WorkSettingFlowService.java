/*
 * Builds and saves WorkSetting entities from a file plus a WorkSettingContext that supplies
 * version, category, template, preview image, answers, business rules and initial items.
 * createWorkSetting derives the entity, appends extra items to the context's own item list, links
 * every item back to the setting and saves it. createWorkSettingItem separately converts a file
 * into a list of items.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.usecase.QuestionParamType;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.zallero.dorsadex.repository.usecase.IWorkSettingRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.WorkSettingDTO;
import com.dorsadex.service.automation.usecase.model.WorkSettingItemDTO;
import com.dorsadex.service.automation.usecase.model.context.WorkSettingContext;
import com.dorsadex.service.properties.ServiceProperties;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkSettingFlowService {
    private static final Logger logger = LoggerFactory.getLogger(WorkSettingFlowService.class);

    private final IGenericGenerateService<WorkSettingDTO, WorkSetting> settingGenerateService;
    private final IGenericGenerateService<WorkSettingItemDTO, WorkSettingItem> workSettingItemGenerateService;
    private final IWorkSettingRepository workSettingRepository;
    private final ServiceProperties serviceProperties;

    @Autowired
    public WorkSettingFlowService(IWorkSettingRepository workSettingRepository, ServiceProperties serviceProperties) {
        this.serviceProperties = serviceProperties;
        // Two converters, one for the setting and one for its items, are created directly with
        // their DTO classes.
        this.settingGenerateService = new GenericGenerateService<>(WorkSettingDTO.class);
        this.workSettingItemGenerateService = new GenericGenerateService<>(WorkSettingItemDTO.class);
        this.workSettingRepository = workSettingRepository;
    }

    public WorkSetting createWorkSetting(WorkSettingContext workSettingContext, Path path) {
        WorkSettingDTO workSettingDTO = settingGenerateService.processDTOObject(path);
        WorkSetting workSetting = settingGenerateService.processObject(workSettingDTO);
        if (workSetting != null) {
            // The version is appended with no separator, so name Intake and version v3 give
            // Intakev3.
            workSetting.setName(workSetting.getName() + workSettingContext.getVersion());
            workSetting.setCategory(workSettingContext.getWorkCategory());
            workSetting.setTemplate(workSettingContext.getTemplate());
            workSetting.setPreviewImage(workSettingContext.getImage());
            workSetting.setAnswers(workSettingContext.getAnswers());
            workSetting.setBusinessRules(workSettingContext.getBusinessRules());

            // Only the first rule the collection yields becomes an ADJUDICATION_RULE item holding
            // its id; further rules are set on the entity but get no item.
            if (workSettingContext.getBusinessRules() != null && !workSettingContext.getBusinessRules().isEmpty()) {
                BusinessRule businessRule = workSettingContext.getBusinessRules().stream().findFirst()
                        .orElse(null);
                WorkSettingItem workSettingItem = new WorkSettingItem();
                workSettingItem.setType(QuestionParamType.ADJUDICATION_RULE);
                workSettingItem.setValue(String.valueOf(businessRule.getId()));
                workSettingContext.getItems().add(workSettingItem);
            }

            // An EXTERNAL_URL item is added on every successful call; String.valueOf turns a
            // missing URL into the text null rather than failing.
            WorkSettingItem workSettingItemExternalUrl = new WorkSettingItem();
            workSettingItemExternalUrl.setType(QuestionParamType.EXTERNAL_URL);
            workSettingItemExternalUrl.setValue(String.valueOf(serviceProperties.getExternalFormUrl()));
            // Items are added to the context's list itself, so that list must be mutable, and
            // reusing one context for a second call adds these items again.
            workSettingContext.getItems().add(workSettingItemExternalUrl);

            // The back-reference is set on every item, including ones supplied by the caller,
            // before saving, so each item points at this setting.
            workSettingContext.getItems().forEach(workSettingItem -> workSettingItem.setWorkSetting(workSetting));
            workSetting.setItems(workSettingContext.getItems());

            workSettingRepository.saveOrUpdate(workSetting);
        } else {
            logger.error("Work Setting cannot be created");
        }
        return workSetting;
    }

    /**
     * A null list from the converter becomes an empty list from Collections.emptyList, which
     * cannot be added to.
     */
    public List<WorkSettingItem> createWorkSettingItem(Path path) {
        List<WorkSettingItem> workSettingItems = workSettingItemGenerateService.processList(path);
        if (workSettingItems == null) {
            logger.error("Answer cannot be created");
            workSettingItems = Collections.emptyList();
        }
        return workSettingItems;
    }
}
