package com.zallero.objective;

/**
 * The run is passed only as its Long id.
 */
public interface IMachineCampaignResultProcessor {
    /**
     * Proces result for machine answers provided by bot
     * 
     * @param run
     */
    void process(Long run);
}
