/*
 * Declares local-disk handling of plugin bundle jars in a plugins directory. It covers creating
 * that directory, downloading, replacing, deleting and locating a bundle file, and resolving the
 * bundle's file URL.
 */
package com.zallero.requester.service.plugin;

import com.zallero.requester.model.PluginBundle;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface IPluginBundleFileService {
    
    public Boolean createPluginsDir();
    
    public void download(PluginBundle pluginBundle) throws IOException;
    
    public Boolean update(PluginBundle pluginBundle);
    
    public void delete(PluginBundle pluginBundle);
    
    public File find(PluginBundle pluginBundle);
    
    public URL getPluginBundleLocalUrl(PluginBundle pluginBundle);
    
}
