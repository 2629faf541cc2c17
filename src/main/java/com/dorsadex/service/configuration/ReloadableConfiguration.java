/*
 * Reads two boolean tracking flags from an external properties file that Apache Commons
 * Configuration re-reads while the application runs, falling back to Spring-injected defaults.
 * init builds a reloading file-based builder for the file named by
 * reloadable.configuration.file.location and starts a trigger that checks it every 10 seconds. The
 * two getters then ask that builder for the current configuration on each call. The same property
 * key serves twice: as a Spring placeholder for the default and as the lookup key in the
 * reloadable file.
 */
package com.dorsadex.service.configuration;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.ConfigurationBuilder;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.FileBasedBuilderParameters;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ReloadableConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ReloadableConfiguration.class);

    private static final String PROPERTY_FAILED_EXECUTION_TRACK_DEFAULT = "bot.record.execution.track.failed.attempts";
    private static final String PROPERTY_RELEASED_EXECUTION_TRACK_DEFAULT = "bot.record.execution.track.released.attempts";

    @Value("${reloadable.configuration.file.location}")
    private String reloadableConfigurationFileLocation;

    @Value("${" + PROPERTY_FAILED_EXECUTION_TRACK_DEFAULT + "}")
    private boolean failedExecutionAttemptsTrackedDefault;

    @Value("${" + PROPERTY_RELEASED_EXECUTION_TRACK_DEFAULT + "}")
    private boolean releasedExecutionAttemptsTrackedDefault;

    private ConfigurationBuilder<?> configBuilder;

    @PostConstruct
    protected void init() {
        File propertiesFile = new File(reloadableConfigurationFileLocation);
        Parameters params = new Parameters();
        FileBasedBuilderParameters builderParam = params.fileBased().setFile(propertiesFile);
        // No extra builder parameters are passed beyond the file-based ones applied by configure.
        Map<String, Object> builderParams = Collections.emptyMap();

        // The third constructor argument enables allowFailOnInit, so a missing or unreadable file
        // gives an empty configuration instead of an exception when it is first read.
        ReloadingFileBasedConfigurationBuilder<?> builder =
                new ReloadingFileBasedConfigurationBuilder<>(PropertiesConfiguration.class, builderParams, true)
                        .configure(builderParam);

        try {
            // A null executor makes the trigger create its own scheduler; on each tick the
            // reloading controller checks the file, and a detected change makes the next
            // getConfiguration call read it again.
            PeriodicReloadingTrigger trigger = new PeriodicReloadingTrigger(builder.getReloadingController(), null, 10, TimeUnit.SECONDS);
            trigger.start();
            this.configBuilder = builder;
        } catch (Exception e) {
            logger.error("Failed to create reloadable configuration based on '{}'",
                    propertiesFile.getAbsolutePath(), e);
        }
    }

    public boolean isFailedAttemptsTracked() {
        return getBooleanValue(PROPERTY_FAILED_EXECUTION_TRACK_DEFAULT, failedExecutionAttemptsTrackedDefault);
    }

    public boolean isReleasedAttemptsTracked() {
        return getBooleanValue(PROPERTY_RELEASED_EXECUTION_TRACK_DEFAULT, releasedExecutionAttemptsTrackedDefault);
    }

    /**
     * Calls getConfiguration on every read so that edits to the file take effect without a
     * restart; a key absent from the file gives defaultValue, and a builder failure is logged and
     * also gives defaultValue.
     */
    private boolean getBooleanValue(String key, boolean defaultValue) {
        try {
            return configBuilder.getConfiguration().get(Boolean.class, key, defaultValue);
        } catch (ConfigurationException e) {
            logger.error("Failed to read config property '{}'. Using default value '{}'",
                    key, defaultValue, e);
            return defaultValue;
        }
    }
}
