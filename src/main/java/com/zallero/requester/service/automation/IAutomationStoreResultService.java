/*
 * Contract that stores a campaign's results for automation and returns a boolean outcome.
 */
package com.zallero.requester.service.automation;

public interface IAutomationStoreResultService {

    boolean storeResultsForAutomation(Long campaignId);
}
