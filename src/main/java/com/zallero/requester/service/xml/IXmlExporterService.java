/*
 * Contract for turning a run, selected campaigns, any list of export objects or a whole project
 * into XML strings, and for naming the file of a campaign export.
 */
package com.zallero.requester.service.xml;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.project.Project;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IXmlExporterService {

    String exportRun(String uuid);
    String exportCampaigns(List<Long> campaignIds);
    <T extends XmlExportImportObject> String export(List<T> exportObjectList);
    String exportProject(Project project, Map<Long, Long> assetMapping, Set<Long> campaignIds);
    String getCampaignExportFileName(List<Long> campaignIds);
}
