/*
 * Declares inspection of a bundle's local jar, giving the class names it contains and a map from
 * plugin class name to plugin name.
 */
package com.zallero.requester.service.plugin;

import com.zallero.requester.model.PluginBundle;

import java.util.List;
import java.util.Map;

public interface IPluginBundleContentService {
    
    public List<String> getPluginBundleClassNames(PluginBundle pluginBundle);
    
    public Map<String, String> getPluginBundlePluginNames(PluginBundle pluginBundle);
    
}
