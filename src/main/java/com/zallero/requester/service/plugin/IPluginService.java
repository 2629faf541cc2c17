/*
 * Declares persistence access for plugin records over the shared base service keyed by Long ids,
 * with criteria queries and single-property lookup.
 */
package com.zallero.requester.service.plugin;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Plugin;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IPluginService extends IBaseService<Plugin, Long> {
    
    public List<Plugin> getPlugins(SimpleCriteriaBuilder criteriaBuilder);
    
    public Plugin getByProperty(String propName, Object propValue);
    
}
