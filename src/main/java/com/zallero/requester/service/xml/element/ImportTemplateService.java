/*
 * Imports a Template from an XML import. It first gives a non-macro template a fresh UUID when a
 * different stored template already holds its UUID. Then, only if the import info allows
 * persisting, it saves the template, aligns its version chain for package imports and returns an
 * imported status; otherwise it returns a FAILED status without saving.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.utils.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportTemplateService extends BaseImportService implements IElementImportService<Template> {

    @Autowired
    private ITemplateService templateService;

    private static final Logger logger = LoggerFactory.getLogger(ImportTemplateService.class);

    @Override
    public XmlImportStatus importObject(Template template, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // check if there is another template that defined with same UUID (non Macro templates)
        Template templateWithSameUUID = templateService.getByUUID(template.getUuid());
        // Macro templates keep their UUID even on a clash. An incoming template with a null id
        // never equals a stored id, so if a stored template with id 5 has the same UUID, the
        // id-less import gets a new UUID.
        if (templateWithSameUUID != null && !template.isMacro() && !templateWithSameUUID.getId().equals(template.getId())) {
            template.setUuid(UUIDUtils.generateUUID());
        }
        if (forceImportInfo.isPersistObjects()) {
            // Captured before save so the log says "Force" when the incoming template already
            // carried an id.
            boolean forceImport = template.getId() != null;
            Template savedTemplate = templateService.save(template);
            if (forceImportInfo.isPackageImport()) {
                chainService.updateChainVersionToPackageVersion(savedTemplate, template, forceImportInfo.getOverwriteChangeSet());
            }
            logger.info((forceImport ? "Force " : "") + "Imported {}", savedTemplate);
            return forceImportInfo.getStatus().imported(savedTemplate);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, template, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // do nothing
    }

    @Override
    public Class<Template> getImportClass() {
        return Template.class;
    }

}
