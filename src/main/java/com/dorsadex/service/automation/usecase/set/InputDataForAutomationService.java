/*
 * Seeds predefined external data stores from bundled files: each AutomationTrainingSetEnum
 * constant becomes a TRAINING_SET store, and each InputDataSetEnum constant becomes a COMMON
 * store. For each constant, the file at its location is opened through PathService. A store name
 * is built from the constant's name plus the current version from UtilGenerateService and
 * normalized by AutomationUtil. createDataStore then creates a store only when no store with that
 * name exists. As a result, running createInputData again for the same version leaves existing
 * stores as they are, while a new version gets new stores. An exception while creating one store
 * is logged, and the loops go on.
 */
package com.dorsadex.service.automation.usecase.set;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;
import com.zallero.requester.util.AutomationUtil;
import com.dorsadex.service.automation.usecase.aggregator.UtilGenerateService;
import com.dorsadex.service.automation.usecase.util.PathService;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InputDataForAutomationService {
    private static final Logger logger = LoggerFactory.getLogger(InputDataForAutomationService.class);
    private final UtilGenerateService utilGenerateService;
    private final PathService pathService;
    private final IExternalDataStoreService dataStoreService;

    @Autowired
    public InputDataForAutomationService(UtilGenerateService utilGenerateService, PathService pathService, IExternalDataStoreService dataStoreService) {
        this.utilGenerateService = utilGenerateService;
        this.pathService = pathService;
        this.dataStoreService = dataStoreService;
    }

    /**
     * All training sets are handled before the common input data, and each loop walks its enum in
     * declaration order.
     */
    public void createInputData() {
        createAutomationTrainingSets();
        createInputDataSet();
    }

    private void createAutomationTrainingSets() {
        for (AutomationTrainingSetEnum automationTrainingSet : AutomationTrainingSetEnum.values()) {
            InputStream fileResource = pathService.getInputStreamFromFile(automationTrainingSet.getLocation());
            // Audit entries are attributed to the fixed actor "System", and the description names
            // the set being created.
            DataStoreAuditContext auditContext = new DataStoreAuditContext("System", "Creation of predefined training set for " + automationTrainingSet.getName());
            // Name example: a set named "Sales" with version "2" gives normalize("Sales 2");
            // createDataStore uses this name to detect an existing store.
            ExternalDataStoreContextDTO externalDataStoreContextDTO = ExternalDataStoreContextDTO.newBuilder()
                    .fileResource(fileResource)
                    .dataStoreName(AutomationUtil.normalize(automationTrainingSet.getName() + " " + utilGenerateService.getVersion()))
                    .externalDataStoreType(ExternalDataStoreType.TRAINING_SET)
                    .auditContext(auditContext)
                    .build();
            createDataStore(externalDataStoreContextDTO);
        }
    }

    private void createInputDataSet() {
        for (InputDataSetEnum inputDataSetEnum : InputDataSetEnum.values()) {
            InputStream fileResource = pathService.getInputStreamFromFile(inputDataSetEnum.getLocation());
            DataStoreAuditContext auditContext = new DataStoreAuditContext("System", "Creation of predefined input data for " + inputDataSetEnum.getName());
            ExternalDataStoreContextDTO externalDataStoreContextDTO = ExternalDataStoreContextDTO.newBuilder()
                    .fileResource(fileResource)
                    .dataStoreName(AutomationUtil.normalize(inputDataSetEnum.getName() + " " + utilGenerateService.getVersion()))
                    .externalDataStoreType(ExternalDataStoreType.COMMON)
                    .auditContext(auditContext)
                    .build();
            createDataStore(externalDataStoreContextDTO);
        }
    }

    /**
     * Returns the existing store, the newly created one, or null when creation threw; both loops
     * ignore the result.
     */
    private com.zallero.requester.model.ExternalDataStore createDataStore(ExternalDataStoreContextDTO externalDataStoreContextDTO) {
        ExternalDataStore dataStore = dataStoreService.getByName(externalDataStoreContextDTO.getDataStoreName());
        if (dataStore == null) {
            try {
                dataStore = dataStoreService.createDataStoreFromFile(externalDataStoreContextDTO);
            } catch (Exception e) {
                logger.error("Failed to create data store from '{}'", externalDataStoreContextDTO.getDataStoreName(), e);
            }
        } else {
            // An existing store is never overwritten or refreshed, even if the bundled file has
            // changed since it was created.
            logger.debug("Skipped data store '{}' creation, because it already exists", externalDataStoreContextDTO.getDataStoreName());
        }
        return dataStore;
    }
}
