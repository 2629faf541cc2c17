/*
 * Spring service that hands the composite step link repository to the base service, so its
 * persistence behaviour comes from the inherited methods.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICompositeStepLinkService;
import com.zallero.dorsadex.repository.campaign.ICompositeStepLinkRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompositeStepLinkService extends BaseService<CompositeStepLink, Long> implements ICompositeStepLinkService {

    @Autowired
    private ICompositeStepLinkRepository repository;

    /**
     * Returning the injected repository is all this class adds.
     */
    @Override
    protected IGenericRepository<CompositeStepLink, Long> getRepository() {
        return repository;
    }

}
