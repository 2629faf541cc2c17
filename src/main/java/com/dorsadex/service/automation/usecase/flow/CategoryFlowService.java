/*
 * Supplies work categories, either built from a path or looked up by executing type, and reuses
 * stored ones instead of creating duplicates. createWorkCategory treats the pair of name and
 * executing type as a category's identity: it returns the first stored match, or else saves the
 * converted category. getWorkCategory only reads, looking for the category named "Other".
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.dorsadex.repository.usecase.IWorkCategoryRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.WorkCategoryDTO;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoryFlowService {

    private static final Logger logger = LoggerFactory.getLogger(CategoryFlowService.class);

    private final IGenericGenerateService<WorkCategoryDTO, WorkCategory> categoryGenerateService;
    private final IWorkCategoryRepository workCategoryRepository;

    @Autowired
    public CategoryFlowService(IWorkCategoryRepository workCategoryRepository) {
        categoryGenerateService = new GenericGenerateService<>(WorkCategoryDTO.class);
        this.workCategoryRepository = workCategoryRepository;
    }

    public IWorkCategoryRepository getWorkCategoryRepository() {
        return workCategoryRepository;
    }

    public WorkCategory createWorkCategory(Path path) {
        WorkCategoryDTO workCategoryDTO = categoryGenerateService.processDTOObject(path);
        WorkCategory workCategory = categoryGenerateService.processObject(workCategoryDTO);
        if (workCategory != null) {
            // For example, a converted category with name X and executingType T is replaced by the
            // first stored row with exactly that name and type. If no such row exists, the
            // converted object is saved and returned.
            Map<String, Object> properties = new HashMap<>();
            properties.put("name", workCategory.getName());
            properties.put("executingType", workCategory.getExecutingType());
            List<WorkCategory> workCategoriesFromDatabase = workCategoryRepository.findByProperties(properties);
            if (!workCategoriesFromDatabase.isEmpty()) {
                return workCategoriesFromDatabase.get(0);
            }
            workCategoryRepository.saveOrUpdate(workCategory);
            return workCategory;
        } else {
            logger.error("Work Category cannot be created");
            return null;
        }
    }

    /**
     * This method never creates a category: when no "Other" row is stored for the given automation
     * mode it returns null, so callers must handle null.
     */
    public WorkCategory getWorkCategory(ExecutingTypeEnum automationMode) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("name", "Other");
        properties.put("executingType", automationMode);
        List<WorkCategory> workCategoriesFromDatabase = workCategoryRepository.findByProperties(properties);
        if (!workCategoriesFromDatabase.isEmpty()) {
            return workCategoriesFromDatabase.get(0);
        }
        return null;
    }
}
