/*
 * Contract for stopping the evaluation job tied to a campaign id.
 */
package com.zallero.requester.service.automation;

public interface IAutomationEvalService {

    void stopEvalJob(Long campaignId);
}
