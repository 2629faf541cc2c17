/*
 * Imports a machine campaign source by saving it through the machine source service when
 * persisting is on. For package imports, the saved source's chain version is then aligned with the
 * package version through the base class's chainService, using the import info's overwrite change
 * set. The log line includes the saved source's proxy settings. Without persisting, a FAILED
 * status with the unsaved source is returned and nothing is saved.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.service.usecase.IMachineSourceService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportMachineCampaignSourceService extends BaseImportService implements IElementImportService<MachineCampaignSource> {
    private static final Logger logger = LoggerFactory.getLogger(ImportMachineCampaignSourceService.class);

    @Autowired
    private IMachineSourceService machineSourceService;

    @Override
    public XmlImportStatus importObject(MachineCampaignSource source, XmlImportInfo importInfo, boolean parentForceImported) {
        if (importInfo.isPersistObjects()) {
            // Only picks the "Force " log prefix when the incoming source already has an id.
            boolean forceImport = (source.getId() != null);

            MachineCampaignSource savedSource = machineSourceService.save(source);
            if (importInfo.isPackageImport()) {
                // Receives both the saved entity and the object as read from the import; it runs
                // only for package imports and only after the save, so the saved entity already
                // exists.
                chainService.updateChainVersionToPackageVersion(savedSource, source, importInfo.getOverwriteChangeSet());
            }
            logger.info((forceImport ? "Force " : "") + "{} was imported with proxy settings {}.", savedSource, savedSource.getProxySettings());
            return importInfo.getStatus().imported(savedSource);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, source, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        //nothing to do
    }

    @Override
    public Class<MachineCampaignSource> getImportClass() {
        return MachineCampaignSource.class;
    }
}
