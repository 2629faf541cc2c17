/*
 * Imports a WorkCategory from an XML import. It first checks the category's public id against
 * stored categories and replaces it with a generated UUID when a different category already uses
 * it. It then saves the category and returns the imported status if the import info allows
 * persisting, or else returns a FAILED status carrying the unsaved category.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.utils.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportWorkCategoryService extends BaseImportService implements IElementImportService<WorkCategory> {

    private static final Logger logger = LoggerFactory.getLogger(ImportWorkCategoryService.class);

    @Autowired
    private IWorkCategoryService workCategoryService;

    @Override
    public XmlImportStatus importObject(WorkCategory workCategory, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // Runs even when nothing will be persisted, so the returned FAILED status also carries the
        // adjusted public id.
        updatePublicIdOnCollision(workCategory);
        if (forceImportInfo.isPersistObjects()) {
            boolean forceImport = workCategory.getId() != null;
            WorkCategory savedWorkCategory = workCategoryService.save(workCategory);
            logger.info((forceImport ? "Force " : "") + "Imported {}", savedWorkCategory);
            return forceImportInfo.getStatus().imported(savedWorkCategory);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, workCategory, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        // do nothing
    }

    @Override
    public Class<WorkCategory> getImportClass() {
        return WorkCategory.class;
    }

    /**
     * Find if category with public ID from import package already exists and it it's different category than one with public ID from package - generates a new public
     * Id.
     */
    private void updatePublicIdOnCollision(WorkCategory workCategory) {
        WorkCategory sameIdCategory = workCategoryService.findByPublicId(workCategory.getPublicId());
        // A category that matches its own stored row (same id) keeps its public id. An incoming
        // category with a null id never equals the stored id, so a package category with public id
        // P and no id gets a new UUID whenever P is already stored.
        if (sameIdCategory != null && !sameIdCategory.getId().equals(workCategory.getId())) {
            String newPublicId = UUIDUtils.generateUUID();
            logger.info("Generated new publicId '{}' for category {} due to collision in DB.", newPublicId, workCategory);
            workCategory.setPublicId(newPublicId);
        }
    }

}
