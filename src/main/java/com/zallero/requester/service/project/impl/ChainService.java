/*
 * Keeps stored chain versions in step with chains arriving in an imported package. Before a stored
 * chain is used, updateTimestamps is called on it, and a true result marks it as stale. A stale
 * chain is not offered as a match, and when all versions of a chain are walked, each stale one is
 * merged back through the repository. Copying a package chain's version onto a persisted chain is
 * skipped for any version UUID that the overwrite change set lists for reset.
 */
package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.Chain;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.usecase.AbstractWorkSetting;
import com.zallero.requester.service.project.IChainService;
import com.zallero.requester.service.project.dto.CampaignOverwriteChangeSet;
import com.zallero.requester.util.ChainUtils;
import com.zallero.dorsadex.repository.project.IChainRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction covers every public method, including
 * updateChainVersionToPackageVersion, which has no annotation of its own.
 */
@Transactional
@Service
public class ChainService implements IChainService {
	
	private static final Logger logger = LoggerFactory.getLogger(ChainService.class);
	
	@Autowired
	private IChainRepository chainRepository;

	@Override
	@Transactional
	public Chain findExistingEntity(Chain entity) {
		Chain existingEntity = chainRepository.findSameVersion(entity);
		Chain res = null ;
		
		// instanceof is false for null, so a missing entity gives false here without a separate
		// null check.
		boolean blankUseCase = existingEntity instanceof AbstractWorkSetting && ((AbstractWorkSetting) existingEntity).isBlank();
		
		// 	existing blank settings or workflows are not returned as matches
		if (existingEntity != null && !blankUseCase) {
			// A stale result is only logged, and null is returned so the caller does not reuse
			// that entity as a match.
			boolean staleVersion = existingEntity.updateTimestamps();
			if (staleVersion) {
				logger.debug("Updated stale version of {}", existingEntity);
				res = null;
			} else {
				res = existingEntity;	
			}
		} 
		return res;
	}
	
	@Override
	@Transactional
	public void makeChainVersionsActual(Chain chain) {
		List<? extends Chain> chains = chainRepository.findAllChainVersions(chain);
		for (Chain chainVersion : chains) {
			boolean updated = chainVersion.updateTimestamps();
			if (updated) {
				// Only versions whose timestamps changed are merged, and the chain that merge
				// returns is logged alongside the original.
				Chain updatedChain = chainRepository.merge(chainVersion);
				logger.debug("Updated stale version '{}' to {}", ChainUtils.toString(chainVersion), ChainUtils.toString(updatedChain));
			}
		}
	}
	
	@Transactional(readOnly = true)
	@Override
	public Map<Long, ChainVersion> getAnotherVersionsIndex(Chain chain) {
		List<? extends Chain> chains = chainRepository.findAllChainVersions(chain);
		// Versions are compared by version UUID, not by instance. Example: for stored versions A,
		// B and C with the passed chain at B, the map holds only the ids of A and C.
		String passedVersionUuid = chain.getVersion().getVersionUuid();
		Map<Long, ChainVersion> res = new HashMap<>();
		for (Chain chainVersion : chains) {
			String versionUuid = chainVersion.getVersion().getVersionUuid();
			if (!passedVersionUuid.equals(versionUuid)) {
				res.put(chainVersion.getId(), chainVersion.getVersion());
			}
		}
		return res;
	}

	@Override
	public void updateChainVersionToPackageVersion(Chain persistedChain, Chain packageChain, CampaignOverwriteChangeSet overwriteChangeSet) {
		boolean resetVersion = false;
		if (overwriteChangeSet != null) {
			// Without a change set, resetVersion stays false and the package version is always
			// copied.
			resetVersion = overwriteChangeSet.getVersionUuidsToReset().contains(packageChain.getVersion().getVersionUuid());
		}
		if (!resetVersion) {
			// Flush first so pending changes reach the database before the version update runs,
			// then refresh so the persisted entity is reloaded with what was written.
			chainRepository.flush();
			chainRepository.updateVersion(persistedChain, packageChain);
			chainRepository.refresh(persistedChain);
		} else {
			logger.debug("Generated new version for {} because of conflict with existing one", ChainUtils.toString(packageChain));
		}
	}

}
