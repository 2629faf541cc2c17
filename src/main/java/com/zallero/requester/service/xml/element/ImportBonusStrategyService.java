/*
 * Imports a bonus strategy after first importing the business rule and template it points to, so
 * the saved strategy references the host's instances. Each nested import goes through
 * importObjectWithCheck, and the object it returns replaces the original reference. Null
 * references are left as they are.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.rule.IBonusService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportBonusStrategyService extends BaseImportService implements IElementImportService<BonusStrategy> {
    private static final Logger logger = LoggerFactory.getLogger(ImportBonusStrategyService.class);

    @Autowired
    private IBonusService bonusService;

    @Override
    public XmlImportStatus importObject(BonusStrategy bonusStrategy, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        BusinessRule businessRule = bonusStrategy.getBusinessRule();
        if (businessRule != null) {
            XmlImportStatus ruleStatus = importObjectWithCheck(businessRule, forceImportInfo, parentForceImported);
            BusinessRule importedRule = (BusinessRule) ruleStatus.getObject();
            bonusStrategy.setBusinessRule(importedRule);
        }

        Template template = bonusStrategy.getTemplate();
        if (template != null) {
            XmlImportStatus templateStatus = importObjectWithCheck(template, forceImportInfo, parentForceImported);
            Template importedTemplate = (Template) templateStatus.getObject();
            bonusStrategy.setTemplate(importedTemplate);
        }

        // Unlike the answer type import, no force-import permission is checked here. With
        // persisting enabled, the strategy is saved whether or not it already has an id.
        if (forceImportInfo.isPersistObjects()) {
            // Read before saving, so an incoming id marks the log line as a forced import.
            boolean forceImport = bonusStrategy.getId() != null;
            BonusStrategy savedBonusStrategy = bonusService.save(bonusStrategy);
            logger.info((forceImport ? "Force " : "") + "Imported {}", savedBonusStrategy);

            return forceImportInfo.getStatus().imported(savedBonusStrategy);
        } else {
            // With persisting off, the nested rule and template imports have still run, but the
            // strategy itself is returned unsaved in a FAILED status.
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, bonusStrategy, "persistObjects=false");
        }
    }

    /**
     * Nothing is carried over to the clone for bonus strategies.
     */
    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {

    }

    @Override
    public Class<BonusStrategy> getImportClass() {
        return BonusStrategy.class;
    }

}
