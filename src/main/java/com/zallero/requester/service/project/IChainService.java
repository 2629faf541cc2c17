/*
 * Declares chain operations over Chain and ChainVersion models; the version update takes a stored
 * chain, a packaged chain and a CampaignOverwriteChangeSet together.
 */
package com.zallero.requester.service.project;

import com.zallero.requester.model.Chain;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.service.project.dto.CampaignOverwriteChangeSet;

import java.util.Map;

public interface IChainService {

    Chain findExistingEntity(Chain chain);

    void makeChainVersionsActual(Chain oldChain);

    void updateChainVersionToPackageVersion(Chain storedChain, Chain packageChain,
            CampaignOverwriteChangeSet changes);

    /**
     * Returns versions index from revision => version object.
     */
    Map<Long, ChainVersion> getAnotherVersionsIndex(Chain chain);

}
