/*
 * Loads plugin classes from a bundle jar into the class loader that loaded WebHarvestPlugin, then
 * registers the ones that extend WebHarvestPlugin with DefinitionResolver. loadPluginBundle gets
 * the bundle's local jar URL from the file service. loadPlugin then adds that URL to the loader's
 * class path by reflection and loads every class entry that getClassNames lists. The same service
 * also checks stored Plugin records for class or plugin-name clashes with other bundles, and
 * deletes a bundle's stored plugins before its metadata is rebuilt. Class path, jar read and class
 * load failures are logged rather than thrown, so callers get empty or partial lists.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Plugin;
import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.service.plugin.IPluginBundleFileService;
import com.zallero.requester.service.plugin.IPluginBundleService;
import com.zallero.requester.service.plugin.IPluginRegistratitionService;
import com.zallero.requester.service.plugin.IPluginService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.webharvest.definition.DefinitionResolver;
import org.webharvest.runtime.processors.WebHarvestPlugin;

@Service
public class PluginRegistratitionService implements IPluginRegistratitionService {

    /**
     * Used both to decide whether a jar URL is local and, stripped from the URL text, to shorten
     * the jar name in log messages.
     */
    private static final String FILE_URI_SCHEME = "file:";

    private static final Logger logger = LoggerFactory.getLogger(PluginBundleFileService.class);

    /**
     * Parameter type list used to look up the addURL(URL) method reflectively.
     */
    private static final Class<?>[] URL_PARAM = new Class<?>[]{URL.class};

    private static final String ADD_URL_DECLARED_METHOD = "addURL";
    private static final String CLASS_EXTENSION = ".class";
    private static final String EMPTY_STRING = "";

    @Autowired
    private IPluginBundleService pluginBundleService;

    @Autowired
    private IPluginService pluginService;

    @Autowired
    private IPluginBundleFileService pluginBundleFileService;

    @Override
    public List<Class> loadPluginBundle(PluginBundle pluginBundle) {
        // Stays empty when the loader is not a URLClassLoader, when the bundle has a recorded
        // error, or when the file service returns no local URL.
        List<Class> plugins = new ArrayList<>();
        ClassLoader webHarvestPluginClassLoader = WebHarvestPlugin.class.getClassLoader();
        // The cast and the reflective addURL call need a URLClassLoader; any other loader type
        // only logs an error.
        if (URLClassLoader.class.isAssignableFrom(webHarvestPluginClassLoader.getClass())) {
            URLClassLoader webappClassLoader = (URLClassLoader) webHarvestPluginClassLoader;
            if (pluginBundle.getError() == null) {
                final URL pluginBundleLocalUrl = pluginBundleFileService.getPluginBundleLocalUrl(pluginBundle);
                if (pluginBundleLocalUrl != null) {
                    plugins = loadPlugin(webappClassLoader, pluginBundleLocalUrl);
                }
            }
        } else {
            logger.error(new StringBuilder()
                    .append("Can't cast classloaders: '")
                    .append(WebHarvestPlugin.class.getClassLoader().getClass())
                    .append("' to '")
                    .append(URLClassLoader.class)
                    .append("'")
                    .toString());
        }
        return plugins;
    }

    @Override
    public List<Class> loadPlugin(URLClassLoader webappClassLoader, URL url) {
        List<Class> plugins = new ArrayList<>();
        addPluginBundleToClassPath(webappClassLoader, url);
        plugins.addAll(loadClasses(webappClassLoader, url));
        return plugins;
    }

    @Override
    public List<String> getClassNames(URL jarUrl) {
        List<String> classes = new ArrayList<>();
        String jarName = jarUrl.toString();
        if (isLocalFile(jarName)) {
            // jarName is only used in log messages; the stream is opened from jarUrl itself.
            jarName = jarName.replaceAll(FILE_URI_SCHEME, EMPTY_STRING);
            try (InputStream jarInputStream = jarUrl.openStream();
                 JarInputStream jarFile = new JarInputStream(jarInputStream)) {

                while (true) {
                    JarEntry jarEntry = jarFile.getNextJarEntry();
                    // getNextJarEntry returns null at the end of the archive, which ends the loop.
                    if (jarEntry == null) {
                        break;
                    }
                    if (jarEntry.getName().endsWith(CLASS_EXTENSION)) {
                        classes.add(jarEntry.getName().replaceAll("/", "\\."));
                    }
                }
            } catch (FileNotFoundException e) {
                logger.error("Can't find jar '" + jarName + "'", e);
            } catch (IOException e) {
                logger.error("Can't read jar '" + jarName + "'", e);
            }
        }
        return classes;
    }

    @Override
    public void registerPlugins(List<Class> plugins) {
        for (Class<?> pluginClass : plugins) {
            // Classes that do not extend WebHarvestPlugin, such as helpers in the same jar, are
            // skipped. Already registered classes are skipped too, so registering the same list
            // again adds nothing.
            if (WebHarvestPlugin.class.isAssignableFrom(pluginClass) && !DefinitionResolver.isPluginRegistered(pluginClass)) {
                DefinitionResolver.registerPlugin(pluginClass);
            }
        }
    }

    @Override
    public Map<String, String> findAlreadyRegisteredClasses(PluginBundle pluginBundleOriginal, List<String> pluginBundleClasses) {
        Map<String, String> foundClasses = new HashMap<>();
        for (String pluginBundleClass : pluginBundleClasses) {
            List<Plugin> plugins = pluginService.findAll();
            for (Plugin plugin : plugins) {
                if (pluginBundleClass.equals(plugin.getClazz())) {
                    PluginBundle pluginBundle = pluginBundleService.getById(plugin.getPluginBundle().getId());
                    if (!pluginBundle.getName().equals(pluginBundleOriginal.getName())) {
                        foundClasses.put(pluginBundle.getName(), pluginBundleClass);
                    }
                }
            }
        }
        return foundClasses;
    }

    @Override
    public Map<String, String> findAlreadyRegisteredPluginNames(PluginBundle pluginBundle, Map<String, String> pluginBundlePluginNames) {
        Map<String, String> foundNames = new HashMap<>();
        List<String> findNames = new ArrayList<>();
        for (Plugin plugin : pluginBundle.getPlugins()) {
            // Stored class names keep ".class" but the name map is keyed without it, e.g.
            // "pkg.Foo.class" is looked up as "pkg.Foo".
            String pluginBundlePluginName = pluginBundlePluginNames.get(plugin.getClazz().replace(CLASS_EXTENSION, EMPTY_STRING));
            if (pluginBundlePluginName == null) {
                continue;
            }
            Plugin existingPlugin = pluginService.getByProperty("name", pluginBundlePluginName);
            if (existingPlugin != null) {
                foundNames.put(existingPlugin.getPluginBundle().getName(), pluginBundlePluginName);
            } else {
                if (findNames.contains(pluginBundlePluginName)) {
                    foundNames.put(pluginBundle.getName(), pluginBundlePluginName);
                } else {
                    // A name is assigned to the plugin only while no clash has been found so far
                    // in this call.
                    if (foundNames.isEmpty()) {
                        plugin.setName(pluginBundlePluginName);
                    }
                }
            }
            // Recorded after every check, so a second plugin mapped to the same name, e.g. two
            // classes both named "fetch", is flagged against this bundle.
            findNames.add(pluginBundlePluginName);
        }
        return foundNames;
    }

    /**
     * Deletes every stored plugin that belongs to the bundle.
     */
    @Override
    public void clearPluginBundlePluginsMetaData(PluginBundle pluginBundle) {
        SimpleCriteriaBuilder byBundle = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("pluginBundle.id").eq(pluginBundle.getId()));
        for (Plugin plugin : pluginService.getPlugins(byBundle)) {
            pluginService.delete(plugin.getId());
            // Logged once per deleted plugin.
            logger.debug("Cleared existing plug-in metadata for {}", pluginBundle);
        }
    }

    // Calls the protected URLClassLoader.addURL via reflection to extend the webapp class path
    private void addPluginBundleToClassPath(URLClassLoader webappClassLoader, URL url) {
        try {
            // getDeclaredMethod searches only the exact class, so going up one level finds addURL
            // only when the loader's class directly extends URLClassLoader. Otherwise a
            // NoSuchMethodException is logged and the jar is not added.
            Method method = webappClassLoader.getClass().getSuperclass()
                    .getDeclaredMethod(ADD_URL_DECLARED_METHOD, URL_PARAM);
            method.setAccessible(true);
            method.invoke(webappClassLoader, url);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            logger.error("Failed to load '" + url.toString() + "'", e);
        }
    }

    private List<Class> loadClasses(URLClassLoader webappClassLoader, URL url) {
        List<Class> plugins = new ArrayList<>();
        List<String> pluginsClassesNames = getClassNames(url);
        for (String className : pluginsClassesNames) {
            try {
                // Strips the suffix to get the binary name, e.g. "pkg.Foo.class" becomes
                // "pkg.Foo". A class that fails to load is logged and left out, and the rest still
                // load.
                Class loadedClass = webappClassLoader.loadClass(className.replace(CLASS_EXTENSION, EMPTY_STRING));
                plugins.add(loadedClass);
            } catch (ClassNotFoundException | SecurityException | IllegalArgumentException e) {
                logger.error("Can't load class with name '" + className + "'", e);
            }
        }
        return plugins;
    }

    private Boolean isLocalFile(String fileName) {
        // True when "file:" appears anywhere in the text, so a "jar:file:..." URL also counts as
        // local.
        return fileName.contains(FILE_URI_SCHEME);
    }
}
