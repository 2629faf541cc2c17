/*
 * Spring repository bean for CompositeStepLink entities keyed by Long; all data access comes from
 * GenericRepository, as it adds no methods.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.dorsadex.repository.campaign.ICompositeStepLinkRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CompositeStepLink;

import org.springframework.stereotype.Repository;

@Repository
public class CompositeStepLinkRepository extends GenericRepository<CompositeStepLink, Long> implements ICompositeStepLinkRepository {
}
