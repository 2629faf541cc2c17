/*
 * Transactional service for plugin bundle records that passes queries to PluginBundleRepository
 * and exposes the same repository to BaseService through getRepository. Every public method runs
 * in a Spring transaction from the class-level annotation.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.plugin.IPluginBundleService;
import com.zallero.dorsadex.repository.plugin.impl.PluginBundleRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PluginBundleService extends BaseService<PluginBundle, Long> implements IPluginBundleService {
    
    @Autowired
    private PluginBundleRepository repository;

    @Override
    public List<PluginBundle> getPluginBundles(SimpleCriteriaBuilder criteriaBuilder) {
        // findAll is given the result of clone(), not the caller's builder instance.
        SimpleCriteriaBuilder clone = criteriaBuilder.clone();
        return repository.findAll(clone);
    }

    @Override
    public PluginBundle getByProperty(String propName, Object propValue) {
        return repository.getByProperty(propName, propValue);
    }

    @Override
    protected IGenericRepository<PluginBundle, Long> getRepository() {
        // A raw cast bridges the concrete repository to the generic type BaseService expects, and
        // the compiler checks no type arguments here.
        return (IGenericRepository) repository;
    }

}
