/*
 * Resolves automation use-case files from either an external directory or the classpath, depending
 * on configuration. init runs once after construction and copies two folder settings from the
 * properties into fields. Every lookup method then passes both fields and the caller's relative
 * path to PathUtil, which joins them as plain strings. A null external folder selects classpath
 * lookup.
 */
package com.dorsadex.service.automation.usecase.util;

import com.dorsadex.service.config.properties.AutomationUseCaseProperties;

import java.io.InputStream;
import java.nio.file.Path;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class PathService {
    private final AutomationUseCaseProperties automationUseCaseProperties;

    private String externalAutomationUseCaseFolder;

    private String automationUseCaseFolder;


    @Autowired
    public PathService(AutomationUseCaseProperties automationUseCaseProperties) {
        this.automationUseCaseProperties = automationUseCaseProperties;
    }

    @PostConstruct
    public void init() {
        // PathUtil uses null, not an empty string, to choose classpath resources, so an empty or
        // unset property also means classpath mode.
        externalAutomationUseCaseFolder = null;
        if (!StringUtils.isEmpty(automationUseCaseProperties.getExternalAutomationUseCaseFolder())) {
            externalAutomationUseCaseFolder = automationUseCaseProperties.getExternalAutomationUseCaseFolder();
        }

        // Defaults to empty so that string concatenation in PathUtil never adds the text "null" as
        // a prefix.
        automationUseCaseFolder = "";

        if (!StringUtils.isEmpty(automationUseCaseProperties.getAutomationUseCaseFolder())) {
            automationUseCaseFolder = automationUseCaseProperties.getAutomationUseCaseFolder();
        }
    }

    public Path getPathForFile(String path){
        return PathUtil.createPath(externalAutomationUseCaseFolder, automationUseCaseFolder, path);
    }

    public InputStream getInputStreamFromFile(String path){
        return PathUtil.createInputStream(externalAutomationUseCaseFolder, automationUseCaseFolder, path);
    }

    public String getContentFromFile(String path){
        return PathUtil.createContent(externalAutomationUseCaseFolder, automationUseCaseFolder, path);
    }

    public String getRootFolder() {
        // In classpath mode the folder is resolved as a resource and turned into a file-system
        // path. In external mode the two strings are joined directly, so any separator between
        // them must come from the configured values.
        return externalAutomationUseCaseFolder == null ? getPathForFile("").toString() : externalAutomationUseCaseFolder + automationUseCaseFolder;
    }
}
