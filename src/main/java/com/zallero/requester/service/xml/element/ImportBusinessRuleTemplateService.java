/*
 * Imports a business rule template together with its parameters. Each parameter is pointed back at
 * the template before the template is saved, and the saved template is returned in an imported
 * status. With persisting off, the template is returned unsaved in a FAILED status.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.requester.service.rule.IRuleTemplateService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportBusinessRuleTemplateService extends BaseImportService implements IElementImportService<BusinessRuleTemplate> {

    private static final Logger logger = LoggerFactory.getLogger(ImportBusinessRuleTemplateService.class);

    @Autowired
    private IRuleTemplateService ruleTemplateService;

    @Override
    public XmlImportStatus importObject(BusinessRuleTemplate ruleTemplate, XmlImportInfo forceImportInfo, boolean parentForceImported) {

        // Relinks every parameter to this template instance, so the parameters reference the
        // object being saved rather than the parent they carried in from the export.
        for (BusinessRuleTemplateParam param : ruleTemplate.getParams()) {
            param.setTemplate(ruleTemplate);
        }

        if (forceImportInfo.isPersistObjects()) {
            // Computed from the incoming id before the save, so "Force " in the log marks
            // templates that already had an id.
            boolean forceImport = ruleTemplate.getId() != null;
            BusinessRuleTemplate savedRuleTemplate = ruleTemplateService.save(ruleTemplate);

            logger.info((forceImport ? "Force " : "") + "Imported BusinessRuleTemplate {}", savedRuleTemplate);

            return forceImportInfo.getStatus().imported(savedRuleTemplate);
        }

        return new XmlImportStatus(XmlImportStatus.Status.FAILED, ruleTemplate, "persistObjects=false");
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // not need to clone object
    }

    @Override
    public Class<BusinessRuleTemplate> getImportClass() {
        return BusinessRuleTemplate.class;
    }
}
