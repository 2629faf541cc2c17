/*
 * Prepares an answer for import by resolving its references against this host, without saving the
 * answer itself. The answer type is imported first through importObjectWithCheck and swapped in.
 * Then the exported data store id is remapped through the import info. Finally a currency answer
 * is bound to the host's system currency data store, which overrides any remapped id. If that
 * store is missing, the error goes to the import log and a MigrationException stops the import.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.dorsadex.service.migration.exception.MigrationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportAnswerService extends BaseImportService implements IElementImportService<Answer> {
    private static final Logger logger = LoggerFactory.getLogger(ImportAnswerService.class);

    private final IExternalDataStoreService dataStoreService;
    private final ISystemExternalDataStoreService systemExternalDataStoreService;
    private final ImportLog importLog;

    @Autowired
    public ImportAnswerService(IExternalDataStoreService dataStoreService,
            ISystemExternalDataStoreService systemExternalDataStoreService,
            ImportLog importLog) {
        this.dataStoreService = dataStoreService;
        this.systemExternalDataStoreService = systemExternalDataStoreService;
        this.importLog = importLog;
    }

    @Override
    public XmlImportStatus importObject(Answer answer, XmlImportInfo importInfo, boolean parentForceImported) {

        XmlExportImportObject answerType = answer.getAnswerTypeObject();
        if (answerType != null) {
            // The answer keeps whatever object the nested import returns, so later steps,
            // including the currency check, see the imported type rather than the exported one.
            XmlImportStatus importStatus = importObjectWithCheck(answerType, importInfo, parentForceImported);
            AnswerType importedAnswerType = (AnswerType) importStatus.getObject();
            answer.setAnswerTypeObject(importedAnswerType);
        }

        Long dataStoreId = answer.getDataStoreId();
        if (dataStoreId != null) {
            // getNewDataStoreId maps an exported store id to its id on this host; for example,
            // exported id 12 mapped to 40 becomes 40. An id with no mapping is set to null, which
            // drops the link.
            Long newDataStoreId = importInfo.getNewDataStoreId(dataStoreId);
            if (newDataStoreId != null) {
                answer.setDataStoreId(newDataStoreId);
                logger.debug("Replaced linked data store for answer '{}' with DS id={}", answer.getAnswerCode(), newDataStoreId);
            } else {
                answer.setDataStoreId(null);
                logger.warn("Removed data store link for answer '{}'", answer.getAnswerCode());
            }
        }

        // Runs after the remap, so for currency answers the system currency store id replaces
        // whatever the remap produced.
        if (answer.getAnswerTypeObject() != null && answer.getAnswerTypeObject().getType() == AnswerTypeEnum.CURRENCY) {
            ExternalDataStore currencyDataStore = dataStoreService.getByName(systemExternalDataStoreService.getCurrencyDataStoreName());
            if (currencyDataStore == null) {
                importLog.logError(logger, "System currency data store does not exist. Please check '%s' data store", systemExternalDataStoreService.getCurrencyDataStoreName());
                // Throwing aborts this import after the error has been written both to the import
                // log and to the logger.
                throw new MigrationException("System currency data store is not exist");
            } else {
                Long currencyDataStoreId = currencyDataStore.getId();
                importLog.logInfo(logger, "Using host data store '%s' for currency answer '%s'", currencyDataStoreId, answer.getAnswerCode());
                answer.setDataStoreId(currencyDataStoreId);
            }
        }

        return importInfo.getStatus().imported(answer);
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        Answer sourceAnswer = (Answer) sourceObject;
        Answer clonedAnswer = (Answer) clonedObject;
        // Only lastModified is copied from the source answer to the clone.
        clonedAnswer.setLastModified(sourceAnswer.getLastModified());
    }

    @Override
    public Class<Answer> getImportClass() {
        return Answer.class;
    }

}
