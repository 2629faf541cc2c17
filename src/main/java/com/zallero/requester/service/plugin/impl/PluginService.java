/*
 * Provides Plugin persistence by delegating to PluginRepository. BaseService gets the repository
 * through getRepository for its generic operations, and the two extra queries pass straight to it.
 * Public methods declared here run under the class-level @Transactional.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Plugin;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.plugin.IPluginService;
import com.zallero.dorsadex.repository.plugin.impl.PluginRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PluginService extends BaseService<Plugin, Long> implements IPluginService {

    @Autowired
    private PluginRepository repository;

    @Override
    public List<Plugin> getPlugins(SimpleCriteriaBuilder criteriaBuilder) {
        return repository.findAll(criteriaBuilder);
    }

    @Override
    protected IGenericRepository<Plugin, Long> getRepository() {
        return repository;
    }

    @Override
    public Plugin getByProperty(String property, Object value) {
        return repository.getByProperty(property, value);
    }

}
