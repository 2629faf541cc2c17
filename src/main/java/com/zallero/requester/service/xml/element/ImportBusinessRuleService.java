/*
 * Imports a business rule. Its template is imported first and swapped in, the rule's UUID is made
 * unique on this host, and the rule is saved when the import info allows persisting. The saved
 * rule, not the incoming one, is returned in the imported status.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.utils.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportBusinessRuleService extends BaseImportService implements IElementImportService<BusinessRule> {
    private static final Logger logger = LoggerFactory.getLogger(ImportBusinessRuleService.class);

    @Autowired
    private IRuleService ruleService;

    @Override
    public XmlImportStatus importObject(BusinessRule rule, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        if (rule.getTemplate() != null) {
            XmlImportStatus ruleTemplateImportStatus = importObjectWithCheck(rule.getTemplate(), forceImportInfo, parentForceImported);
            rule.setTemplate((BusinessRuleTemplate) ruleTemplateImportStatus.getObject());
        }

        // A rule whose UUID is already used by another rule on this host gets a fresh UUID,
        // keeping UUIDs unique instead of overwriting the existing rule.
        BusinessRule ruleWithSameUUID = ruleService.getByUUID(rule.getUuid());
        // A matching id means the stored match is this very rule, so its UUID stays. An incoming
        // rule with a null id never equals the stored id; for example, a new rule carrying the
        // UUID of stored rule 7 is given a generated UUID.
        if (ruleWithSameUUID != null && !ruleWithSameUUID.getId().equals(rule.getId())) {
            rule.setUuid(UUIDUtils.generateUUID());
        }

        if (forceImportInfo.isPersistObjects()) {
            boolean forceImport = rule.getId() != null;
            // The reference is replaced by the saved instance, so both the log line and the
            // returned status use it.
            rule = ruleService.save(rule);
            logger.info((forceImport ? "Force " : "") + "Imported {}", rule);
            return forceImportInfo.getStatus().imported(rule);
        }

        // Reached only when persisting is off; the template import above has still run.
        return new XmlImportStatus(XmlImportStatus.Status.FAILED, rule, "persistObjects=false");
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // not need to clone object
    }

    @Override
    public Class<BusinessRule> getImportClass() {
        return BusinessRule.class;
    }
}
