/*
 * Seeds cognitive automation use cases in one transaction, when the automation folder exists, the
 * automation preference is enabled and the license context reports hasSPAType. It reuses the
 * use-case work category or creates it from its file. It then creates the "ie" and
 * "classification" use cases and the business-process use case under that category, creates input
 * data, and last updates the stored version.
 */
package com.dorsadex.service.automation.usecase;

import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.dorsadex.service.automation.usecase.aggregator.FacadeGenerateService;
import com.dorsadex.service.automation.usecase.aggregator.UseCaseGenerateService;
import com.dorsadex.service.automation.usecase.category.CategoryFileEnum;
import com.dorsadex.service.automation.usecase.preference.AutomationPreferenceService;
import com.dorsadex.service.automation.usecase.set.InputDataForAutomationService;
import com.dorsadex.utils.logger.ConfigLogger;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UseCaseFactoryService {

    private static final Logger logger = ConfigLogger.logger;

    private final FacadeGenerateService facadeGenerateService;
    private final AutomationPreferenceService automationPreferenceService;
    private final UseCaseGenerateService useCaseGenerateService;
    private final InputDataForAutomationService inputDataForAutomationService;

    @Autowired
    public UseCaseFactoryService(FacadeGenerateService facadeGenerateService,
                                 AutomationPreferenceService automationPreferenceService,
                                 UseCaseGenerateService useCaseGenerateService,
                                 InputDataForAutomationService inputDataForAutomationService) {
        this.facadeGenerateService = facadeGenerateService;
        this.automationPreferenceService = automationPreferenceService;
        this.useCaseGenerateService = useCaseGenerateService;
        this.inputDataForAutomationService = inputDataForAutomationService;
    }

    @Transactional
    public void createUseCases() {
        // An empty file name resolves to the base automation folder; if that folder is absent, the
        // whole step is skipped.
        Path pathForFile = facadeGenerateService.getPatchService().getPathForFile("");

        if (!Files.exists(pathForFile)) {
            logger.info("Automation creation cognitive use cases are skipped. Folder {} is not exist.", pathForFile.toAbsolutePath());
            return;
        }
        if (automationPreferenceService.isEnabled() && ProductLicenseContextHolder.hasSPAType()) {
            // The category is looked up by its "name" property and created only when missing, so
            // repeated runs reuse the same category.
            WorkCategory workCategory = facadeGenerateService.getCategoryFlowService().getWorkCategoryRepository().getByProperty("name", CategoryFileEnum.USE_CASE_CATEGORY.getName());
            if (workCategory == null) {
                workCategory = facadeGenerateService.getCategoryFlowService().createWorkCategory(facadeGenerateService.getPatchService().getPathForFile(CategoryFileEnum.USE_CASE_CATEGORY.getLocation()));
            }
            // The category must exist before this point because each use case is attached to it.
            useCaseGenerateService.getUseCaseService().createUseCase("ie", workCategory);
            useCaseGenerateService.getUseCaseService().createUseCase("classification", workCategory);
            useCaseGenerateService.getUseCaseBPService().createBPUseCase(workCategory);
            inputDataForAutomationService.createInputData();
            // The version update comes last, so it runs only after every creation step has
            // returned; an unchecked exception in any step rolls the transaction back.
            automationPreferenceService.updateVersionIfNeed();
        } else {
            logger.info("Automation creation cognitive use cases are skipped.");
        }
    }
}
