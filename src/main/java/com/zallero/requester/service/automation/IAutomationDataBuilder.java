package com.zallero.requester.service.automation;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.FileData;

public interface IAutomationDataBuilder {

    /**
     * Convert to FileData for Automation ML
     *
     * @param campaign campaign
     * @return {@link FileData}
     */
    FileData getData(Campaign campaign);
}
