/*
 * Gathers the distinct campaigns behind a batch of imported use cases and runs, then handles each
 * campaign in turn: it links the campaign to the global variables data store, syncs its
 * configuration parameters and asks the parameter service to create campaign variables in the
 * global store. The per-campaign outcomes are folded into one GlobalVariablesImportResults,
 * holding a count of created variables and a flag that is set when any campaign reported used
 * parameters.
 */
package com.zallero.requester.service.xml.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.campaign.ICampaignConfigurationService;
import com.zallero.requester.service.xml.ImportLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalVariablesImportService implements IGlobalVariablesImportService {
    private static final Logger logger = LoggerFactory.getLogger(GlobalVariablesImportService.class);

    @Autowired
    private ICampaignConfigurationService configurationService;
    @Autowired
    private ICampaignConfigurationParameterService configurationParameterService;
    @Autowired
    private ImportLog importLog;

    @Override
    public GlobalVariablesImportResults importGlobalVariables(List<Run> runs, List<CompositeWorkSetting> useCases, String userName) {
        int createdGlobalVariables = 0;
        boolean variablesUsed = false;

        // Collect campaign IDs
        Set<Long> campaignIds = new HashSet<>();

        // Automation Use Case -> Campaigns
        for (CompositeWorkSetting automationUseCase : useCases) {
            // Campaign ids go into a set, so a campaign shared by several use cases or runs is
            // processed once; two use cases and a run all on campaign 7 yield a single entry.
            campaignIds.add(automationUseCase.getCampaign().getId());
        }

        // Runs -> Campaigns
        for (Run run : runs) {
            Long campaignId = run.getCampaign().getId();
            campaignIds.add(campaignId);
        }

        // link each campaign to the global variables data store and create its missing variables
        for (Long campaignId : campaignIds) {
            configurationService.linkToGlobalVariablesDataStoreIfRequired(campaignId);

            Collection<CampaignConfigurationParameter> usedVariables = configurationParameterService.syncConfigurationParameters(campaignId);
            // The compound OR keeps the flag true once any campaign returns a non-empty
            // collection; results of [], [p], [] give true.
            variablesUsed |= !usedVariables.isEmpty();

            Set<String> vars = configurationParameterService.createCampaignVariablesInGlobalDataStore(campaignId, userName);
            if (!vars.isEmpty()) {
                // Logged only for campaigns that received new variables; %s prints the set of
                // created names and %d the campaign id.
                importLog.logInfo(logger, "Created %s new variables for campaign %d", vars, campaignId);
            }
            // Running total across campaigns: 2 new variables for one campaign and 3 for another
            // give 5.
            createdGlobalVariables += vars.size();
        }

        final GlobalVariablesImportResults results = new GlobalVariablesImportResults(createdGlobalVariables, variablesUsed);
        final String gvLogMessage = "Global Variables: used in package '%b', created new %d";

        // This summary is logged once per call, even when no campaigns were given, in which case
        // it reports false and 0.
        importLog.logInfo(logger, gvLogMessage, results.usesGlobalVars, results.createdGlobalVars);

        return results;
    }
}
