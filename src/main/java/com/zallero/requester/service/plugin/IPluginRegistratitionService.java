/*
 * Declares the loading of plugin classes from bundle jars through class loaders, their
 * registration, and listing the class names found at a URL. It also declares finding the classes
 * and plugin names of a bundle that are already registered, and clearing a bundle's stored plugin
 * metadata.
 */
package com.zallero.requester.service.plugin;

import com.zallero.requester.model.PluginBundle;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

public interface IPluginRegistratitionService {
    
    public List<Class> loadPlugin(URLClassLoader urlClassLoader, URL url);
    
    public void registerPlugins(List<Class> plugins);
    
    public List<String> getClassNames(URL url);
    
    public Map<String, String> findAlreadyRegisteredClasses(PluginBundle pluginBundle, List<String> classesUrls);
    
    public List<Class> loadPluginBundle(PluginBundle pluginBundle);
    
    public Map<String, String> findAlreadyRegisteredPluginNames(PluginBundle pluginBundle, Map<String, String> newPluginClassNames);
    
    public void clearPluginBundlePluginsMetaData(PluginBundle pluginBundle);
    
}
