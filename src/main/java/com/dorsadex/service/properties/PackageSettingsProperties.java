/*
 * Provides the subfolder paths for recorder scripts and their images, plus a boolean read from
 * package.settings.fail.package.creation.on.recorded.image.addition.failure. None of the three
 * keys has a default, and the getters return the values unchanged.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PackageSettingsProperties {

    @Value("${package.settings.recorder.scripts.subfolder.path}")
    private String recorderScriptsSubfolderPath;

    @Value("${package.settings.recorder.scripts.images.subfolder.path}")
    private String recorderScriptImagesSubfolderPath;

    @Value("${package.settings.fail.package.creation.on.recorded.image.addition.failure}")
    private boolean failPackageCreationOnImageAdditionFailure;


    public String getRecorderScriptsSubfolderPath() {
        return recorderScriptsSubfolderPath;
    }

    public String getRecorderScriptImagesSubfolderPath() {
        return recorderScriptImagesSubfolderPath;
    }

    public boolean isFailPackageCreationOnImageAdditionFailure() {
        return failPackageCreationOnImageAdditionFailure;
    }
}
