package com.zallero.objective;

import com.zallero.requester.model.Run;

/**
 * Takes the run both as an object and as a String id, and returns a Run for KBR or composite
 * recursion.
 */
public interface IRecursiveResultProcessor {
    /**
     * Propagate processing to recursive processor for KBR or Composite and force rerun for campaigns
     * @param inputObj
     * @param runId
     * @param savedRuleId
     * @return
     */
    Run processRecursiveCampaign(Run inputObj, String runId,
                                          boolean savedRuleId);
}
