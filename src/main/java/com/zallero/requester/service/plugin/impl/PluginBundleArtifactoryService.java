/*
 * Reads the configured plugin repository through the artifact repository service and turns each
 * artifact into a PluginBundle holding its name, version and resource URI. getPluginBundles
 * returns null when the repository is not activated or the listing fails. getLatestPluginBundles
 * folds that list into a map keyed by bundle name, keeping one bundle per name. Any bundle put
 * into the map has its version moved into latestVersion and its version cleared. A static flag
 * makes the "not configured" message log once, shared by all instances.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.model.PluginBundles;
import com.zallero.requester.service.plugin.IPluginBundleArtifactoryService;
import com.dorsadex.service.artifact.repo.ArtifactInfo;
import com.dorsadex.service.artifact.repo.IArtifactRepositoryService;
import com.dorsadex.service.properties.WebHarvestProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginBundleArtifactoryService implements IPluginBundleArtifactoryService {
    
    private static final Logger logger = LoggerFactory.getLogger(PluginBundleArtifactoryService.class);
    
    private final WebHarvestProperties webHarvestProperties;
    private final IArtifactRepositoryService artifactRepositoryService;
    
    @Autowired
    public PluginBundleArtifactoryService(
            WebHarvestProperties webHarvestProperties,
            IArtifactRepositoryService artifactRepositoryService) {
        this.webHarvestProperties = webHarvestProperties;
        this.artifactRepositoryService = artifactRepositoryService;
    }
    
    @Override
    public PluginBundles getPluginBundles() {
        // Checked before any listing, and an inactive repository yields null rather than an empty
        // PluginBundles, so callers must handle null.
        if (!artifactRepositoryService.isActivated()) {
            logSkipPluginMessage();
            return null;
        }
        
        try {
            List<ArtifactInfo> artifacts = artifactRepositoryService.listAllArtifacts(
                    webHarvestProperties.getWebharvestPluginsRepository());
            
            return convertToBundles(artifacts);
        } catch (Exception e) {
            // Any exception from listing or conversion is logged and swallowed, and control falls
            // through to the same null return as the inactive case.
            logger.error("Failed to download Plugin Bundles from resository server.", e);
        }
        
        return null;
    }
    
    @Override
    public Map<String, PluginBundle> getLatestPluginBundles() {
        Map<String, PluginBundle> pluginBundles = new HashMap<String, PluginBundle>();
        PluginBundles nexusPluginBundles = getPluginBundles();
        
        if (nexusPluginBundles != null) {
            for (PluginBundle nexusPluginBundle : nexusPluginBundles.getPluginBundles()) {
                String nexusPluginBundleName = nexusPluginBundle.getName();
                // The map starts empty, so the first bundle seen for each name is always put; a
                // stored entry already has version null and latestVersion set by
                // putPluginBundleToMap.
                PluginBundle pluginBundle = pluginBundles.get(nexusPluginBundleName);
                
                // For artifacts "a" 1.0 then "a" 2.0, the first is stored with latestVersion 1.0.
                // The second is passed to the stored entry's isUpdateAvailable with its
                // latestVersion set to 2.0, and it replaces the entry only if that call returns
                // true.
                if ((pluginBundle == null)
                        || isNewPluginBundleVersionAvailable(pluginBundle, nexusPluginBundle)) {
                    putPluginBundleToMap(nexusPluginBundle, pluginBundles);
                }
            }
        }
        
        return pluginBundles;
    }
    
    /**
     * Mutates the candidate by copying its version into latestVersion before the comparison, so
     * isUpdateAvailable sees the candidate's version in that field.
     */
    private Boolean isNewPluginBundleVersionAvailable(PluginBundle pluginBundle, PluginBundle pluginBundleToCompare) {
        if (pluginBundle != null) {
            pluginBundleToCompare.setLatestVersion(pluginBundleToCompare.getVersion());
            return pluginBundle.isUpdateAvailable(pluginBundleToCompare);
        }
        return false;
    }
    
    private void putPluginBundleToMap(PluginBundle pluginBundle, Map<String, PluginBundle> pluginBundles) {
        // Order matters: latestVersion is copied before version is nulled, so the stored bundle
        // carries its remote version only in latestVersion. put replaces any earlier entry of the
        // same name.
        pluginBundle.setLatestVersion(pluginBundle.getVersion());
        pluginBundle.setVersion(null);
        pluginBundles.put(pluginBundle.getName(), pluginBundle);
    }
    
    private PluginBundles convertToBundles(List<ArtifactInfo> artifacts) {
        // Artifacts are mapped in listing order, and an empty listing gives a PluginBundles with
        // an empty list, not null.
        List<PluginBundle> pluginBundleList = artifacts.stream()
                .map(this::convertArtifactToBundle)
                .collect(Collectors.toList());
        
        PluginBundles pluginBundles = new PluginBundles();
        pluginBundles.setPluginBundles(pluginBundleList);
        
        return pluginBundles;
    }
    
    /**
     * Only the name, version and resource URI are filled in, and the artifact id becomes the
     * bundle name used later as the map key.
     */
    private PluginBundle convertArtifactToBundle(ArtifactInfo artifact) {
        PluginBundle bundle = new PluginBundle();
        bundle.setName(artifact.getArtifactId());
        bundle.setVersion(artifact.getVersion());
        bundle.setResourceUri(artifact.getArtifactUri());
        
        return bundle;
    }
    
    /**
     * Static and set after the first log, so later calls from any instance stay silent.
     */
    private static boolean skipPluginMessageAlreadyLogged = false;
    private void logSkipPluginMessage() {
        if (!skipPluginMessageAlreadyLogged) {
            logger.info("Artifact repository is not cofigured - skip import plugins");
            skipPluginMessageAlreadyLogged = true;
        }
    }

}
