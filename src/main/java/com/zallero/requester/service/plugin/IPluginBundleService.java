/*
 * Declares persistence access for plugin bundle records on top of the shared base service keyed by
 * Long ids. It adds criteria queries and lookup by a single property.
 */
package com.zallero.requester.service.plugin;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IPluginBundleService extends IBaseService<PluginBundle, Long> {
    
    public List<PluginBundle> getPluginBundles(SimpleCriteriaBuilder criteriaBuilder);
    
    public PluginBundle getByProperty(String propName, Object propValue);
    
}
