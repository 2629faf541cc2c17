/*
 * Declares import of included configs from a source project into an XmlImportInfo, taking an
 * IncludedConfigResolutionInfo and a flag for AutoML support.
 */
package com.zallero.requester.service.project;

import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.IncludedConfigResolutionInfo;

public interface IIncludedConfigImportService {
    
    void importIncludedConfigs(Project source, XmlImportInfo importInfo, boolean automlSupportEnabled,
            IncludedConfigResolutionInfo includedConfigResolutionInfo);
    
}
