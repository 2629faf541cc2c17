/*
 * Extends the generic MachineCampaignSource service with lookup by run and a check for attached
 * machine configs. It adds proxy validation for a campaign's machine steps or for proxy settings,
 * validation that takes a user for email notification, and run ids per source.
 */
package com.zallero.requester.service.usecase;

import com.zallero.account.model.User;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.ProxySettings;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IMachineSourceService extends IBaseService<MachineCampaignSource, Long> {

    /**
     * Get only non-deleted machine sources.
     * 
     * @return List of valid MachineCampaignSource
     */
    public List<MachineCampaignSource> getNotDeletedMachineSources();

    public MachineCampaignSource getByRunId(Long runId);

    public boolean hasMachineConfigs(Long machineSourceId);

    /**
     * Overload taking the campaign id, while the next one accepts a Campaign entity. Both return a
     * list of strings.
     */
    public List<String> validateBusinessProcessMachineStepsProxy(Long campaignId);

    public List<String> validateBusinessProcessMachineStepsProxy(Campaign campaign);

    String validateMachineCampaignSourcesProxy(ProxySettings proxySettings);

    public boolean validateWithEmailNotification(User user, Campaign campaign);

    public List<Long> getRunIdsBySourceId(Long id);
}
