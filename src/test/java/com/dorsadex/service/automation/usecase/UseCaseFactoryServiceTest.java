package com.dorsadex.service.automation.usecase;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.dorsadex.repository.usecase.ICompositeWorkSettingRepository;
import com.zallero.dorsadex.repository.usecase.IWorkCategoryRepository;
import com.zallero.dorsadex.repository.usecase.IWorkSettingRepository;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.util.AutomationUtil;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class UseCaseFactoryServiceTest {

    @Autowired
    private UseCaseFactoryService useCaseFactoryService;
    @Autowired
    private IWorkCategoryRepository workCategoryRepository;
    @Autowired
    private IWorkSettingRepository workSettingRepository;
    @Autowired
    private ICompositeWorkSettingRepository compositeWorkSettingRepository;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    public void licensedEditionGetsTheCognitiveUseCasesOnce() {
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(
                EnumSet.of(ProductLicenseType.SPA, ProductLicenseType.AUTOMATION)));
        try {
            useCaseFactoryService.createUseCases();
            useCaseFactoryService.createUseCases();
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }

        new TransactionTemplate(transactionManager).execute(status -> {
            WorkCategory category = workCategoryRepository.getByProperty("name", "Cognitive Use Cases");
            assertTrue(category.isAutomation());
            List<WorkSetting> ie = workSettingRepository.findByProperty("name", "Information Extraction 1");
            assertEquals(1, ie.size());
            WorkSetting useCase = ie.get(0);
            assertEquals(category.getId(), useCase.getCategory().getId());
            assertTrue(useCase.getTemplate().getContent().contains("text_tagged"));
            assertTrue(useCase.getPreviewImage().getBytes().length > 0);
            Answer text = useCase.getAnswers().get(0);
            assertEquals("text", text.getAnswerCode());
            assertEquals("INFO_EXTRACTION", text.getAnswerTypeObject().getCode());
            assertEquals(Long.valueOf(10L), useCase.getBusinessRules().iterator().next().getId());
            List<String> items = new ArrayList<>();
            for (WorkSettingItem item : useCase.getItems()) {
                items.add(item.getType() + "=" + item.getValue());
            }
            assertTrue(items.contains("ADJUDICATION_RULE=10"));
            assertEquals(1, workSettingRepository.findByProperty("name", "Classification 1").size());
            List<CompositeWorkSetting> process = compositeWorkSettingRepository.findByProperty("name", "Document Processing 1");
            assertEquals(1, process.size());
            assertTrue(process.get(0).getCampaign().getCompositeStructureXml().contains("type=\"start\""));
            return null;
        });
        assertNotNull(dataStoreService.getByName(AutomationUtil.normalize("IE Training Set 1")));
        assertEquals(3, dataStoreService.getRowCount(AutomationUtil.normalize("Classification Training Set 1")));
        assertEquals(2, dataStoreService.getRowCount(AutomationUtil.normalize("IE Input Data 1")));
        assertFalse(ProductLicenseContextHolder.isInitialized());
    }
}
