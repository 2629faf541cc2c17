/*
 * Keeps stored plugin bundles in step with the latest versions reported by the artifact service.
 * At startup, init creates the plugins directory and splits the reported bundles into unknown and
 * known ones. Unknown bundles are downloaded, checked, registered and saved. Known bundles are
 * updated when an update is available, or handled as new when they have a recorded error.
 * syncPlugins handles new bundles the same way but only saves known bundles with their new latest
 * version. Checking a bundle clears its stored plugins and rebuilds its plugin list from class
 * names and plugin names; any clash with another bundle sets an error, and a bundle with an error
 * is unregistered instead of loaded.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.requester.model.Plugin;
import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.service.plugin.IPluginBundleArtifactoryService;
import com.zallero.requester.service.plugin.IPluginBundleContentService;
import com.zallero.requester.service.plugin.IPluginBundleFileService;
import com.zallero.requester.service.plugin.IPluginBundleService;
import com.zallero.requester.service.plugin.IPluginRegistratitionService;
import com.zallero.requester.service.plugin.IPluginSyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginSyncService implements IPluginSyncService {

    private static final String ERR_CLASS_ALREADY_IN_OTHER_BUNDLE = "Plugin Bundle %s already contains %s.";
    private static final Logger logger = LoggerFactory.getLogger(PluginSyncService.class);

    @Autowired
    private IPluginBundleArtifactoryService pluginBundleArtifactoryService;

    @Autowired
    private IPluginBundleService pluginBundleService;

    @Autowired
    private IPluginBundleFileService pluginBundleFileService;

    @Autowired
    private IPluginRegistratitionService pluginRegistratitionService;

    @Autowired
    private IPluginBundleContentService pluginBundleContentService;

    @PostConstruct
    public void init() {
        // Throwable is caught so that any failure, including errors, is logged instead of aborting
        // creation of this bean.
        try {
            pluginBundleFileService.createPluginsDir();
            initPluginBundles();
        } catch (Throwable e) {
            logger.error("Failed to init plugin bundles", e);
        }
    }

    @Override
    public void syncPlugins() {
        Set<PluginBundle> pluginsBundlesToRegister = new HashSet<>();
        Set<PluginBundle> pluginBundlesToUpdateMetaData = new HashSet<>();

        Map<String, PluginBundle> nexusPluginBundles = pluginBundleArtifactoryService.getLatestPluginBundles();
        // An empty map from the artifact service leaves everything unchanged.
        if (!nexusPluginBundles.isEmpty()) {
            preparePluginBundlesForProcessing(pluginsBundlesToRegister, pluginBundlesToUpdateMetaData, nexusPluginBundles);
            processPluginBundles(pluginsBundlesToRegister, pluginBundlesToUpdateMetaData);
        }
    }

    private void initPluginBundles() {
        Map<String, PluginBundle> nexusPluginBundles = pluginBundleArtifactoryService.getLatestPluginBundles();
        if (!nexusPluginBundles.isEmpty()) {
            Set<PluginBundle> newPluginsToRegister = new HashSet<>();
            Set<PluginBundle> oldPluginsToRegister = new HashSet<>();
            preparePluginBundlesForProcessing(newPluginsToRegister, oldPluginsToRegister, nexusPluginBundles);
            processOldPluginBundles(oldPluginsToRegister);
            processNewPluginBundles(newPluginsToRegister);
        }
    }

    /**
     * Unknown names go to newToRegister as the reported object. Known names go to oldToRegister as
     * the stored entity, with only latestVersion copied from the report, so its stored version and
     * latestVersion can then differ.
     */
    private void preparePluginBundlesForProcessing(Set<PluginBundle> newToRegister, Set<PluginBundle> oldToRegister, Map<String, PluginBundle> nexusPluginBundles) {
        for (Map.Entry<String, PluginBundle> nexusPluginBundlesEntry : nexusPluginBundles.entrySet()) {
            String nexusPluginBundleName = nexusPluginBundlesEntry.getKey();
            PluginBundle nexusPluginBundle = nexusPluginBundlesEntry.getValue();
            PluginBundle registeredPluginBundle = pluginBundleService.getByProperty("name", nexusPluginBundleName);
            if (registeredPluginBundle == null) {
                newToRegister.add(nexusPluginBundle);
            } else {
                registeredPluginBundle.setLatestVersion(nexusPluginBundle.getLatestVersion());
                oldToRegister.add(registeredPluginBundle);
            }
        }
    }

    /**
     * Known bundles are only saved here, which persists the latestVersion copied during
     * preparation; they are not reloaded or re-registered.
     */
    private void processPluginBundles(Set<PluginBundle> pluginsToRegister, Set<PluginBundle> pluginsToUpdateMetaData) {
        processNewPluginBundles(pluginsToRegister);
        for (PluginBundle pluginToUpdateMetaData : pluginsToUpdateMetaData) {
            pluginBundleService.save(pluginToUpdateMetaData);
        }
    }

    private void processNewPluginBundles(Set<PluginBundle> pluginBundles) {
        for (PluginBundle pluginBundle : pluginBundles) {
            // The per-bundle catch lets the remaining bundles proceed when one fails.
            try {
                processNewPluginBundleSync(pluginBundle);
            } catch (Throwable e) {
                logger.error("Failed to sync new plug-in bundle {}", pluginBundle, e);
            }
        }
    }

    private void processOldPluginBundles(Set<PluginBundle> oldPluginsToRegister) {
        // No per-bundle catch here: an exception ends this loop, and when called from
        // initPluginBundles it also skips processNewPluginBundles, since init catches it.
        for (PluginBundle pluginToUpdateMetaData : oldPluginsToRegister) {
            processOldPluginBundleSync(pluginToUpdateMetaData);
        }
    }

    private void registerPluginBundle(PluginBundle pluginBundle) {
        List<Class> plugins = pluginRegistratitionService.loadPluginBundle(pluginBundle);
        pluginRegistratitionService.registerPlugins(plugins);
        // The version is set to latestVersion even when loadPluginBundle returned an empty list.
        pluginBundle.setVersion(pluginBundle.getLatestVersion());
    }

    private void unregisterPluginBundle(PluginBundle pluginBundle) {
        updateResourceUri(pluginBundle);
        // Removes the bundle's files and clears its version, so it counts as not installed once
        // saved.
        pluginBundleFileService.delete(pluginBundle);
        pluginBundle.setVersion(null);
    }

    private void processNewPluginBundleSync(PluginBundle pluginBundle) {
        // On an IOException this is null and the bundle is skipped without being saved. On success
        // the instance returned by save is used from here on.
        pluginBundle = downloadPluginBundle(pluginBundle);
        if (pluginBundle != null) {
            pluginBundle = updatePluginBundlePluginsData(pluginBundle);
            processPluginBundleSync(pluginBundle);
        }
    }

    private void processOldPluginBundleSync(PluginBundle pluginBundle) {
        if (pluginBundle.getError() == null) {
            processOldPluginBundleWithoutErrorSync(pluginBundle);
        } else if (pluginBundle.getError() != null) {
            // A bundle with a recorded error is downloaded again and rechecked from scratch, just
            // like a new one.
            processNewPluginBundleSync(pluginBundle);
        }
    }

    private void processOldPluginBundleWithoutErrorSync(PluginBundle pluginBundle) {
        if (pluginBundle.isUpdateAvailable()) {
            // When the file update fails, the bundle is left as it is and not saved.
            if (!pluginBundleFileService.update(pluginBundle)) {
                return;
            }
            pluginBundle = updatePluginBundlePluginsData(pluginBundle);
        }
        // Without an available update the bundle is still loaded from its current files and
        // registered again.
        processPluginBundleSync(pluginBundle);
    }

    /**
     * Register or unregister runs before save, so the version set there is persisted together with
     * the resource URI.
     */
    private void processPluginBundleSync(PluginBundle pluginBundle) {
        if (pluginBundle.getError() == null) {
            registerPluginBundle(pluginBundle);
        } else {
            unregisterPluginBundle(pluginBundle);
        }
        updateResourceUri(pluginBundle);
        pluginBundleService.save(pluginBundle);
    }

    private PluginBundle updatePluginBundlePluginsData(PluginBundle pluginBundle) {
        // Clearing first keeps the bundle's own old records from being found as name clashes and
        // removes plugins the new jar may no longer contain.
        pluginRegistratitionService.clearPluginBundlePluginsMetaData(pluginBundle);
        pluginBundle = updatePluginBundleClasses(pluginBundle);
        // When the class check has already failed, the plugin list is empty, so the name check
        // finds nothing and the class error stays.
        pluginBundle = updatePluginBundlePluginNames(pluginBundle);
        return pluginBundle;
    }

    private PluginBundle updatePluginBundleClasses(PluginBundle pluginBundle) {
        List<String> pluginBundlePluginsClassesNames = pluginBundleContentService.getPluginBundleClassNames(pluginBundle);
        Map<String, String> registeredClasses = pluginRegistratitionService.findAlreadyRegisteredClasses(pluginBundle, pluginBundlePluginsClassesNames);
        // With no clashes, one Plugin is built per class name and any earlier error is cleared.
        if (registeredClasses.isEmpty()) {
            List<Plugin> plugins = createPluginList(pluginBundle, pluginBundlePluginsClassesNames);
            pluginBundle.setError(null);
            pluginBundle.setPlugins(plugins);
        } else {
            pluginBundle.setError(createErrorMessage(registeredClasses));
            pluginBundle.setPlugins(new ArrayList<>());
        }
        return pluginBundle;
    }

    private PluginBundle updatePluginBundlePluginNames(PluginBundle pluginBundle) {
        Map<String, String> pluginBundlePluginNames = pluginBundleContentService.getPluginBundlePluginNames(pluginBundle);
        Map<String, String> error = pluginRegistratitionService.findAlreadyRegisteredPluginNames(pluginBundle, pluginBundlePluginNames);
        if (!error.isEmpty()) {
            String errorMessage = createErrorMessage(error);
            String existingErrorMessage = pluginBundle.getError();
            if (existingErrorMessage != null) {
                // A new name error is appended after an existing class error, separated by a
                // space.
                pluginBundle.setError(pluginBundle.getError() + " " + errorMessage);
            } else {
                pluginBundle.setError(errorMessage);
            }
            // Names already assigned by the name check are discarded along with the list.
            pluginBundle.setPlugins(new ArrayList<>());
        }
        return pluginBundle;
    }

    private PluginBundle downloadPluginBundle(PluginBundle pluginBundle) {
        PluginBundle downloadedPluginBundle = null;
        try {
            pluginBundleFileService.download(pluginBundle);
            downloadedPluginBundle = pluginBundleService.save(pluginBundle);
        } catch (IOException e) {
            logger.error("Failed to download {}", pluginBundle, e);
        }
        return downloadedPluginBundle;
    }

    private List<Plugin> createPluginList(PluginBundle pluginBundle, List<String> pluginBundleClasses) {
        List<Plugin> plugins = new ArrayList<>();
        for (String pluginClass : pluginBundleClasses) {
            Plugin plugin = new Plugin();
            plugin.setPluginBundle(pluginBundle);
            plugin.setClazz(pluginClass);
            plugins.add(plugin);
        }
        return plugins;
    }

    private String createErrorMessage(Map<String, String> registeredClasses) {
        // Builds one sentence per map entry and joins them with spaces, e.g. ("core",
        // "pkg.Fetch.class") gives "Plugin Bundle core already contains Fetch.".
        return registeredClasses.entrySet().stream()
                .map((entry) -> {
                    // Values look like "pkg.Name.class", so the simple name is the second-to-last part
                    String[] parts = entry.getValue().split("\\.");
                    // A value without dots, such as a plugin name "fetch", has one part and is
                    // used whole.
                    String className = parts.length > 1 ? parts[parts.length - 2] : parts[0];
                    return String.format(ERR_CLASS_ALREADY_IN_OTHER_BUNDLE, entry.getKey(), className);
                }).collect(Collectors.joining(" "));
    }

    private void updateResourceUri(PluginBundle pluginBundleToRegister) {
        String latestVersionUrl = pluginBundleToRegister.getLatestVersionUri();
        // Set even for an unregistered bundle, so the stored resource URI always points at the
        // latest version.
        pluginBundleToRegister.setResourceUri(latestVersionUrl);
    }

}
