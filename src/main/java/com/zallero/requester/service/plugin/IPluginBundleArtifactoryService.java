/*
 * Declares lookup of plugin bundles in an artifact repository: either the full listing, or a map
 * holding one bundle per name.
 */
package com.zallero.requester.service.plugin;

import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.model.PluginBundles;

import java.util.Map;

public interface IPluginBundleArtifactoryService {
    
    public PluginBundles getPluginBundles();
    
    public Map<String, PluginBundle> getLatestPluginBundles();
    
}
