/*
 * Imports a WorkSetting together with the objects it refers to. Its answers, template, category
 * and business rules are imported first through the base service, and the setting is repointed at
 * the objects the returned statuses carry; each rule also becomes a WorkSettingItem of matching
 * type. All items are then linked back to the setting and reuse the ids of stored items of the
 * same type. The setting takes its public id from any stored setting with that public id, then is
 * saved and version-aligned. Cloning copies the enabled state, template version identifiers and
 * rules from the source.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.QuestionParamType;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportWorkSettingService extends BaseImportService implements IElementImportService<WorkSetting> {

    private static final Logger logger = LoggerFactory.getLogger(ImportWorkSettingService.class);

    @Autowired
    private IWorkSettingService workSettingService;

    @Override
    public XmlImportStatus importObject(WorkSetting workSetting, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        restoreParentRelationsAndImport(workSetting.getAnswers(), forceImportInfo, parentForceImported);
        XmlImportStatus templateImportStatus = importObjectWithCheck(workSetting.getTemplate(), forceImportInfo, parentForceImported);
        workSetting.setTemplate((Template) templateImportStatus.getObject());
        XmlImportStatus categoryImportStatus = importObjectWithCheck(workSetting.getCategory(), forceImportInfo, parentForceImported);
        workSetting.setCategory((WorkCategory) categoryImportStatus.getObject());
        for (BusinessRule rule : workSetting.getBusinessRules()) {
            XmlImportStatus ruleImportStatus = importObjectWithCheck(rule, forceImportInfo, parentForceImported);
            BusinessRule importedRule = (BusinessRule) ruleImportStatus.getObject();
            WorkSettingItem item = new WorkSettingItem();
            // QUALIFICATION rules become QUALIFICATION_RULE items and DROOLS rules become
            // ADJUDICATION_RULE items; any other rule type still adds an item, but with no type
            // set.
            switch (importedRule.getRuleType()) {
                case QUALIFICATION:
                    item.setType(QuestionParamType.QUALIFICATION_RULE);
                    break;
                case DROOLS:
                    item.setType(QuestionParamType.ADJUDICATION_RULE);
                    break;
                default:
                    break;
            }
            // The item refers to the rule by its id as text, which is set only when objects are
            // persisted; otherwise the value is null.
            item.setValue(forceImportInfo.isPersistObjects() ? importedRule.getId().toString() : null);
            workSetting.getItems().add(item);
        }
        // Runs after the rule loop so the items just added also get their back-reference to the
        // setting.
        for (WorkSettingItem item : workSetting.getItems()) {
            item.setWorkSetting(workSetting);
        }
        // Must follow the loops above, because it matches every item, including those built from
        // rules, against the stored items by type.
        fixDuplicationWorkSettingItems(workSetting);
        // sets same publicId as for previously existing work setting (if any)
        initSettingPublicId(workSetting, workSettingService.getByPublicId(workSetting.getPublicId()));
        if (forceImportInfo.isPersistObjects()) {
            boolean forceImport = workSetting.getId() != null;
            WorkSetting savedWorkSetting = workSettingService.save(workSetting);
            if (forceImportInfo.isPackageImport()) {
                chainService.updateChainVersionToPackageVersion(savedWorkSetting, workSetting, forceImportInfo.getOverwriteChangeSet());
            }
            logger.info((forceImport ? "Force " : "") + "Imported {}", savedWorkSetting);
            return forceImportInfo.getStatus().imported(savedWorkSetting);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, workSetting, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        WorkSetting sourceUseCase = (WorkSetting) sourceObject;
        WorkSetting clonedUseCase = (WorkSetting) clonedObject;
        clonedUseCase.setEnabled(sourceUseCase.isEnabled());
        if (sourceUseCase.getTemplate() != null) {
            // Requires the clone to have a template with a version whenever the source has a
            // template.
            clonedUseCase.getTemplate().getVersion().setChainUuid(sourceUseCase.getTemplate().getVersion().getChainUuid());
            clonedUseCase.getTemplate().getVersion().setLastModified(sourceUseCase.getTemplate().getVersion().getLastModified());
            clonedUseCase.getTemplate().getVersion().setVersionUuid(sourceUseCase.getTemplate().getVersion().getVersionUuid());
        }
        clonedUseCase.setBusinessRules(sourceUseCase.getBusinessRules());
    }

    @Override
    public Class<WorkSetting> getImportClass() {
        return WorkSetting.class;
    }

    /**
     * Reuses stored item ids by type, so saving updates existing rows and does not insert
     * duplicates. For example, a stored QUALIFICATION_RULE with id 7 gives id 7 to the incoming
     * item of that type. With several items of one type, each stored id is given to one incoming
     * item of that type. A new setting (null id) is left unchanged.
     */
    private void fixDuplicationWorkSettingItems(WorkSetting workSetting) {
        if (workSetting.getId() != null) {
            // Loads the stored setting with its items so their types and ids can be read here.
            WorkSetting byID = workSettingService.getByIdEager(workSetting.getId(), "items");
            Map<QuestionParamType, Deque<Long>> itemsIds = new HashMap<>(byID.getItems().size());
            for (WorkSettingItem item : byID.getItems()) {
                // Stored ids are queued per type in stored order, so they are handed out first-in,
                // first-out.
                itemsIds.computeIfAbsent(item.getType(), type -> new ArrayDeque<>()).add(item.getId());
            }
            for (WorkSettingItem item : workSetting.getItems()) {
                // poll returns null once a type's queue is empty. So with stored ids 7 and 9 for
                // QUALIFICATION_RULE and three incoming items of that type, the first two get 7
                // and 9 and the third keeps its own id; a type absent from storage also keeps its
                // own id.
                Long id = itemsIds.containsKey(item.getType()) ? itemsIds.get(item.getType()).poll() : null;
                if (id != null) {
                    item.setId(id);
                }
            }
        }
    }

}
