/*
 * Manages bundle jars inside the configured plugins directory. Download and update stream a remote
 * URI through the injected downloader into a file. That file's path is the directory string joined
 * to a file name with no separator added, so the setting must end with one. Bundles are matched to
 * files by exact name: delete and find use getFullName, and the local URL lookup accepts either
 * getLatestVersionName or getFullName.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.service.plugin.IPluginBundleFileService;
import com.zallero.requester.service.plugin.IRemoteDataDownloader;
import com.dorsadex.service.properties.WebHarvestProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginBundleFileService implements IPluginBundleFileService {
    
    private static final String JAR_FILE_EXTENSION = ".jar";
    
    private static final Logger logger = LoggerFactory.getLogger(PluginBundleFileService.class);

    @Autowired
    private IRemoteDataDownloader fileWriter;
    
    @Autowired
    private WebHarvestProperties webHarvestProperties;
    
    @Override
    public Boolean createPluginsDir() {
        // Creates only the last path component, so mkdir fails when a parent directory is missing.
        File pluginsDir = new File(webHarvestProperties.getPluginsDirectory());
        
        if (!pluginsDir.exists()) {
            return pluginsDir.mkdir();
        }
        // false covers both an existing directory and a failed mkdir, so callers cannot tell the
        // two apart.
        return false;
    }

    @Override
    public void download(PluginBundle pluginBundle) throws IOException {
        // The target name comes from getLatestVersionName, and FileOutputStream overwrites any
        // existing file of that name.
        File pluginBundleFile = new File(
                webHarvestProperties.getPluginsDirectory().concat(pluginBundle.getLatestVersionName()));
        
        downloadAndSaveToFile(pluginBundle.getLatestVersionUri(), pluginBundleFile);
        logger.debug("Downloaded {} to file {}", pluginBundle, pluginBundleFile);
    }
    
    @Override
    public Boolean update(PluginBundle pluginBundle) {
        String latestVersionUrl = pluginBundle.getLatestVersionUri();
        // The file name is the URI text after the last "/", for example ".../repo/foo-2.0.jar"
        // gives "foo-2.0.jar". With no "/" the whole string is used, because lastIndexOf returns
        // -1 and substring starts at 0.
        File pluginBundleFile = new File(webHarvestProperties.getPluginsDirectory()
                .concat(latestVersionUrl.substring(latestVersionUrl.lastIndexOf("/") + 1)));
        
        try {
            downloadAndSaveToFile(latestVersionUrl, pluginBundleFile);
            // Delete runs only after the download completed, so an IOException skips it and the
            // method returns false.
            delete(pluginBundle);
            return true;
        } catch (IOException e) {
            logger.error("Failed to update Plugin Bundle to latest version.", e);
        }
        
        return false;
    }
    
    @Override
    public void delete(PluginBundle pluginBundle) {
        File pluginsFolder = new File(webHarvestProperties.getPluginsDirectory());
        String pluginBundleName = pluginBundle.getFullName();
        
        // Returns after the first successful delete; a failed delete is logged and the method
        // returns normally.
        for (File file : pluginsFolder.listFiles()) {
            String fileName = file.getName();
            
            if (pluginBundleName.equals(fileName)) {
                try {
                    Files.delete(file.toPath());
                    return;
                } catch (IOException e) {
                    logger.error("Failed to delete file '" + fileName + "'", e.getMessage());
                }
            }
        }
    }
    
    @Override
    public File find(PluginBundle pluginBundle) {
        File pluginsFolder = new File(webHarvestProperties.getPluginsDirectory());
        String pluginBundleName = pluginBundle.getFullName();
        
        // Returns the first file whose name equals getFullName exactly, or null.
        for (File file : pluginsFolder.listFiles()) {
            String fileName = file.getName();
            
            if (pluginBundleName.equals(fileName)) {
                return file;
            }
        }
        
        return null;
    }

    @Override
    public URL getPluginBundleLocalUrl(PluginBundle pluginBundle) {
        // Unlike delete and find, a null listing is handled here and yields a null URL.
        File[] files = (new File(webHarvestProperties.getPluginsDirectory())).listFiles();
        
        if (files != null) {
            String bundleLatestVersionFileName = pluginBundle.getLatestVersionName();
            
            for (File file : files) {
                // Accepts a non-directory jar named either for the latest version or for the
                // current full name. The first match in listing order wins, and File.listFiles
                // guarantees no order.
                if (isJar(file) && (file.getName().equals(bundleLatestVersionFileName)
                        || file.getName().equals(pluginBundle.getFullName()))) {
                    
                    try {
                        // The canonical form resolves relative segments and links before the file
                        // URL is built.
                        return file.getCanonicalFile().toURI().toURL();
                    } catch (IOException e) {
                        // On failure the scan continues with later files.
                        logger.error("Failed to load file.", e.getMessage());
                    }
                }
            }
        }
        
        return null;
    }
    
    private void downloadAndSaveToFile(String url, File targetFile) throws IOException {
        // The stream is closed even when save throws, but the target file has already been created
        // or truncated by then.
        try (OutputStream outputStream = new FileOutputStream(targetFile)) {
            fileWriter.save(url, outputStream);
        }
    }
    
    private boolean isJar(File file) {
        // The extension check ignores case, so "PLUGIN.JAR" counts as a jar.
        return file != null && !file.isDirectory() && file.getName().toLowerCase().endsWith(JAR_FILE_EXTENSION);
    }

}
