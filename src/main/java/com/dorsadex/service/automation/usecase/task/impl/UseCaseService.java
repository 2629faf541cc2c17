/*
 * Builds a WorkSetting from one use-case folder by reading its files through
 * FacadeGenerateService. Each file path is TASK_USE_CASE_FOLDER, the folder name and a relative
 * path from UseCaseTaskFilePath joined by getPath. createUseCase gathers the folder's answers, one
 * business rule, items, template and preview image into a WorkSettingContext. It adds the facade's
 * version and the given category, then passes the context and the work-setting file path to the
 * work-setting flow service. A missing or unreadable preview image raises
 * AutomateMigrationException, which stops the whole use case.
 */
package com.dorsadex.service.automation.usecase.task.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Image;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.dorsadex.service.automation.usecase.aggregator.FacadeGenerateService;
import com.dorsadex.service.automation.usecase.exception.AutomateMigrationException;
import com.dorsadex.service.automation.usecase.file.UseCaseTaskFilePath;
import com.dorsadex.service.automation.usecase.model.context.WorkSettingContext;
import com.dorsadex.service.automation.usecase.task.IUseCaseService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UseCaseService implements IUseCaseService {
    private static final Logger logger = LoggerFactory.getLogger(UseCaseService.class);
    private final FacadeGenerateService facadeGenerateService;
    private static final String IMAGE_FORMAT = ".png";

    @Autowired
    public UseCaseService(FacadeGenerateService facadeGenerateService) {
        this.facadeGenerateService = facadeGenerateService;
    }

    @Override
    public WorkSetting createUseCase(String folder, WorkCategory workCategory) {
        // Builder arguments are evaluated in the written order, answers first and the preview
        // image last, so an exception in any helper stops before the work setting is created. The
        // single rule goes into an immutable one-element set, and items are copied into a HashSet,
        // which drops equal duplicates.
        WorkSettingContext workSettingContext = WorkSettingContext.newBuilder()
                .version(facadeGenerateService.getVersion())
                .answers(getAnswers(folder))
                .businessRules(Collections.singleton(getBusinessRule(folder)))
                .items(new HashSet<>(getWorkSettingItems(folder)))
                .workCategory(workCategory)
                .template(getTemplate(folder))
                .image(createPreviewImage(folder))
                .build();
        // The work-setting file is passed as a path resolved by getPathForFile, not as an open
        // stream as the preview image is.
        WorkSetting workSetting = facadeGenerateService.getWorkSettingFlowService()
                .createWorkSetting(workSettingContext, facadeGenerateService.getPatchService().getPathForFile(getPath(folder, UseCaseTaskFilePath.WORK_SETTING_FILE)));
        logger.info(workSetting.getName() + " use case was created");
        return workSetting;
    }

    /**
     * The stream is closed by try-with-resources, and a null stream is treated as a missing image
     * file.
     */
    private Image createPreviewImage(String folder) {
        Image image = new Image();
        try (InputStream inputStreamFromFile = facadeGenerateService.getPatchService().getInputStreamFromFile(getPath(folder, UseCaseTaskFilePath.IMAGE_FILE))) {
            if (inputStreamFromFile != null) {
                image.setBytes(IOUtils.toByteArray(inputStreamFromFile));
            } else {
                throw new AutomateMigrationException("File for " + getPath(folder, UseCaseTaskFilePath.IMAGE_FILE) + " preview use case not found");
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new AutomateMigrationException("File for " + getPath(folder, UseCaseTaskFilePath.IMAGE_FILE) + " preview use case not found");
        }
        // The image name is the folder plus ".png" whatever the file's real format; for example,
        // folder "invoice" gives "invoice.png".
        image.setName(folder + IMAGE_FORMAT);
        return image;
    }

    /**
     * Each folder yields exactly one business rule, built from the resolved business-rule file
     * path with null as the second argument.
     */
    private BusinessRule getBusinessRule(String folder) {
        return facadeGenerateService.getBusinessRuleFlowService()
                .createBusinessRule(facadeGenerateService.getPatchService()
                        .getPathForFile(getPath(folder, UseCaseTaskFilePath.BUSINESS_RULE_FILE)), null);
    }

    private List<WorkSettingItem> getWorkSettingItems(String folder) {
        return facadeGenerateService.getWorkSettingFlowService()
                .createWorkSettingItem(facadeGenerateService.getPatchService().getPathForFile(getPath(folder, UseCaseTaskFilePath.ITEMS_FILE)));
    }

    /**
     * The template needs the facade's version, the resolved path of its definition file and the
     * text read from a separate content file.
     */
    private Template getTemplate(String folder) {
        return facadeGenerateService.getTemplateFlowService()
                .createTemplate(facadeGenerateService.getVersion(), facadeGenerateService.getPatchService().getPathForFile(getPath(folder, UseCaseTaskFilePath.TEMPLATE_FILE)),
                        facadeGenerateService.getPatchService().getContentFromFile(getPath(folder, UseCaseTaskFilePath.TEMPLATE_CONTENT_FILE)));
    }

    /**
     * Answers are read from a folder path rather than a single file, which yields a list.
     */
    private List<Answer> getAnswers(String folder) {
        return facadeGenerateService.getAnswersFromFolderService()
                .getAnswer(facadeGenerateService.getPatchService().getPathForFile(getPath(folder, UseCaseTaskFilePath.ANSWER_FOLDER)));
    }

    /**
     * The strings are joined with no separator added; for example, prefix "p/", folder "f" and
     * relative "/r" give "p/f/r".
     */
    private String getPath(String folder, String relativePath) {
        return UseCaseTaskFilePath.TASK_USE_CASE_FOLDER + folder + relativePath;
    }
}
