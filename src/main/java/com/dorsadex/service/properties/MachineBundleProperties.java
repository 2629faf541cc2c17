/*
 * Gathers the repository connection settings and the machine config bundle repositories and
 * directory into one bean. The connection URL, user and password come through SecureProperty,
 * keyed by the public constants. The remaining values come from Value placeholders with no
 * defaults.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Various constants for machine pack building
 */
@Component
public class MachineBundleProperties {
    /**
     * These are compile-time constants, so the SecureProperty annotations below can use them, and
     * other code can refer to the same key names.
     */
    public static final String PROPERTY_NEXUS_URL = "nexus.url";
    public static final String PROPERTY_NEXUS_USER = "nexus.user";
    public static final String PROPERTY_NEXUS_PASSWORD = "nexus.password";

    @SecureProperty(PROPERTY_NEXUS_URL)
    private String nexusUrl;
    @SecureProperty(PROPERTY_NEXUS_USER)
    private String username;
    @SecureProperty(PROPERTY_NEXUS_PASSWORD)
    private String password;
    @Value("${webharvest.machine.config.bundle.release.repo}")
    private String machineConfigBundleReleaseRepository;
    @Value("${webharvest.machine.config.bundle.snapshot.repo}")
    private String machineConfigBundleSnapshotRepository;
    @Value("${webharvest.machine.config.bundle.dir}")
    private String configBundleDir;

    public String getNexusUrl() {
        return nexusUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getMachineConfigBundleReleaseRepository() {return machineConfigBundleReleaseRepository;}

    /**
     * Returns the snapshot repository, the same value as getMachineConfigBundleSnapshotRepository.
     * The release repository is only reachable through getMachineConfigBundleReleaseRepository.
     */
    public String getMachineConfigBundleRepository() {
        return machineConfigBundleSnapshotRepository;
    }

    public String getMachineConfigBundleSnapshotRepository() {
        return machineConfigBundleSnapshotRepository;
    }

    public String getConfigBundleDir() {
        return configBundleDir;
    }

}
