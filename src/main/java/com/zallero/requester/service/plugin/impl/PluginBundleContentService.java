/*
 * Inspects a bundle jar already on local disk. The file service resolves the jar's URL and the
 * registration service lists its class names. getPluginBundlePluginNames loads each class in a
 * child loader of the WebHarvestPlugin loader, creates an instance through its no-argument
 * constructor and calls its public getName, mapping class name to plugin name. Per-class failures
 * are logged and skipped, so the map holds only classes that loaded and answered.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.service.plugin.IPluginBundleContentService;
import com.zallero.requester.service.plugin.IPluginBundleFileService;
import com.zallero.requester.service.plugin.IPluginRegistratitionService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.webharvest.runtime.processors.WebHarvestPlugin;

@Service("pluginBundleContentService")
public class PluginBundleContentService implements IPluginBundleContentService {
    
    private static final Logger logger = LoggerFactory.getLogger(PluginBundleContentService.class);

    @Autowired
    private IPluginBundleFileService pluginBundleFileService;
    
    @Autowired
    private IPluginRegistratitionService pluginRegistratitionService;
    
    @Override
    public List<String> getPluginBundleClassNames(PluginBundle pluginBundle) {
        // A null URL, meaning no matching jar was found, is passed straight on to getClassNames.
        URL url = pluginBundleFileService.getPluginBundleLocalUrl(pluginBundle);
        return pluginRegistratitionService.getClassNames(url);
    }

    @Override
    public Map<String, String> getPluginBundlePluginNames(PluginBundle pluginBundle) {
        Map<String, String> plugins = new HashMap<String, String>();
        URL url = pluginBundleFileService.getPluginBundleLocalUrl(pluginBundle);

        // The loader's parent is the loader that holds WebHarvestPlugin, so bundle classes resolve
        // the shared plugin types from it.
        URL[] urls = new URL[] { url };

        try (URLClassLoader urlClassLoader = new URLClassLoader(urls, WebHarvestPlugin.class.getClassLoader())) {
            // Goes back through getPluginBundleClassNames, so the local URL is resolved a second
            // time.
            List<String> pluginBundleClassesNames = getPluginBundleClassNames(pluginBundle);

            for (String pluginBundleClassName : pluginBundleClassesNames) {
                Class<?> pluginClass;
                
                try {
                    // Listed names end in ".class", and stripping it gives the binary name, for
                    // example "org.x.MyPlugin.class" becomes "org.x.MyPlugin". replace removes
                    // every occurrence, not only the suffix.
                    pluginClass = urlClassLoader.loadClass(pluginBundleClassName.replace(".class", ""));
                    // getMethod finds only public methods, including inherited ones, with no
                    // parameters.
                    Method methodGetName = getClassMethod(pluginClass, "getName");
                    if (methodGetName == null) {
                        continue;
                    }
                    // An instance is created through the no-argument constructor only to call
                    // getName, and the map key is the loaded class's binary name.
                    String pluginName = (String) methodGetName.invoke(pluginClass.newInstance());
                    plugins.put(pluginClass.getName(), pluginName);
                } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException | InstantiationException ex) {
                    // A missing getName leaves the method null; such classes are skipped
                    // before invoke.
                    logger.error("Error while getting plugin name.", ex);
                }
            }
        } catch (IOException e) {
            // Reached when the loader cannot be closed, and the names already collected are still
            // returned.
            logger.error("Failed to close URLClassloader.", e);
        }
        return plugins;
    }

    /**
     * Logs and returns null instead of throwing when the method is missing or access is denied.
     */
    private Method getClassMethod(Class<?> clazz, String methodName) {
        Method method = null;
        
        try {
            method = clazz.getMethod(methodName);
        } catch (NoSuchMethodException | SecurityException e) {
            logger.error("Can't get method '" + methodName + "' for class '" + clazz.getName() + "'.", e);
        }
        
        return method;
    }

}
