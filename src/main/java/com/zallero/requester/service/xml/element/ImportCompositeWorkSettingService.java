/*
 * Imports a composite work setting: its optional campaign and its category are imported first, and
 * the returned objects replace the references. The public id is then initialised against any
 * stored setting with that id, and with persistence on, the setting is saved with its campaign,
 * marked last in its chain, and registered in the clone map under its public id, which
 * ImportCampaignService reads to rewrite composite structures in create-new mode.
 * processClonedObject carries the enabled flag and the chain version data from a source setting to
 * its clone.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportCompositeWorkSettingService extends BaseImportService implements IElementImportService<CompositeWorkSetting> {
    private static final Logger logger = LoggerFactory.getLogger(ImportCompositeWorkSettingService.class);

    @Autowired
    private ICompositeWorkSettingService compositeWorkSettingService;

    @Override
    public XmlImportStatus importObject(CompositeWorkSetting compositeWorkSetting, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        XmlExportImportObject campaign = compositeWorkSetting.getCampaign();
        if (campaign != null) {
            XmlImportStatus campaignImportStatus = importObjectWithCheck(campaign, forceImportInfo, parentForceImported);
            compositeWorkSetting.setCampaign((Campaign) campaignImportStatus.getObject());
        }

        XmlExportImportObject category = compositeWorkSetting.getCategory();
        // The category is imported whether or not the campaign was present.
        XmlImportStatus categoryImportStatus = importObjectWithCheck(category, forceImportInfo, parentForceImported);
        compositeWorkSetting.setCategory((WorkCategory) categoryImportStatus.getObject());

        // Read before initSettingPublicId, so the clone map key below is the public id from the
        // import data.
        String publicId = compositeWorkSetting.getPublicId();
        initSettingPublicId(compositeWorkSetting, compositeWorkSettingService.getByPublicId(publicId));
        if (forceImportInfo.isPersistObjects()) {
            // Read before save: an existing id marks the import as forced in the log.
            boolean forceImport = compositeWorkSetting.getId() != null;
            CompositeWorkSetting importedUseCase = compositeWorkSettingService.saveWithCampaign(compositeWorkSetting);
            importedUseCase.getVersion().setLastInChain(true);
            ((Map) forceImportInfo.getClonedObjectsWithUuids()).put(publicId, importedUseCase);
            if (forceImportInfo.isPackageImport()) {
                chainService.updateChainVersionToPackageVersion(importedUseCase, compositeWorkSetting,
                        forceImportInfo.getOverwriteChangeSet());
            }
            logger.info((forceImport ? "Force " : "") + "Imported {}", importedUseCase);
            return forceImportInfo.getStatus().imported(importedUseCase);
        }
        return new XmlImportStatus(XmlImportStatus.Status.FAILED, compositeWorkSetting, "persistObjects=false");
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        CompositeWorkSetting sourceCompositeWorkSetting = (CompositeWorkSetting) sourceObject;
        CompositeWorkSetting clonedCompositeWorkSetting = (CompositeWorkSetting) clonedObject;

        // set the same status to the cloned use case as in the source
        clonedCompositeWorkSetting.setEnabled(sourceCompositeWorkSetting.isEnabled());

        // When the source has a campaign, the clone must have one too; its version takes the
        // source's chain uuid, last-modified time and version uuid.
        if (sourceCompositeWorkSetting.getCampaign() != null) {
            ChainVersion sourceVersion = sourceCompositeWorkSetting.getCampaign().getVersion();
            ChainVersion cloneVersion = clonedCompositeWorkSetting.getCampaign().getVersion();
            cloneVersion.setChainUuid(sourceVersion.getChainUuid());
            cloneVersion.setLastModified(sourceVersion.getLastModified());
            cloneVersion.setVersionUuid(sourceVersion.getVersionUuid());
        }
    }

    @Override
    public Class<CompositeWorkSetting> getImportClass() {
        return CompositeWorkSetting.class;
    }
}
