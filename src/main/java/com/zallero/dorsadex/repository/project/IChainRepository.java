/*
 * Repository contract for Chain entities that adds lookups of stored chains sharing a version
 * identity and an in-place version update.
 */
package com.zallero.dorsadex.repository.project;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Chain;
import java.util.List;

public interface IChainRepository extends IGenericRepository<Chain, Long> {

    Chain findSameVersion(Chain chain);

    List<? extends Chain> findAllChainVersions(Chain chain);

    void updateVersion(Chain persistedChain, Chain packageChain);
}
