/*
 * Resolves a campaign map's references to imported objects. Its campaign and its business rule are
 * each passed through importObjectWithCheck and replaced with the returned objects. The map itself
 * is not saved here; it is returned in an imported status with the updated references.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.springframework.stereotype.Service;

@Service
public class ImportCampaignMapService extends BaseImportService implements IElementImportService<CampaignMap> {

    @Override
    public XmlImportStatus importObject(CampaignMap step, XmlImportInfo forceImportInfo, boolean parentForceImported) {

        Campaign stepCampaign = step.getCampaign();
        // The campaign, and the rule below, are passed on without a null check, unlike the
        // optional references in the other element imports.
        XmlImportStatus importedCampaign = importObjectWithCheck(stepCampaign, forceImportInfo, parentForceImported);
        step.setCampaign((Campaign) importedCampaign.getObject());

        XmlImportStatus ruleImportStatus = importObjectWithCheck(step.getBusinessRule(), forceImportInfo, parentForceImported);
        BusinessRule importedRule = (BusinessRule) ruleImportStatus.getObject();
        step.setBusinessRule(importedRule);

        return forceImportInfo.getStatus().imported(step);
    }

    /**
     * No state is copied onto the clone.
     */
    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {

    }

    @Override
    public Class<CampaignMap> getImportClass() {
        return CampaignMap.class;
    }
}
