/*
 * Holds the backup import and export folder paths. Once Spring has injected them, it logs a
 * warning for each one that is blank. The check only warns, so startup continues and the getters
 * can still return blank values.
 */
package com.dorsadex.service.properties;

import com.dorsadex.utils.logger.ConfigLogger;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MigrationProperties {

    private static final Logger logger = ConfigLogger.logger;
    private static final String WARN_MESSAGE = "Property '{}' is not defined";

    @Value("${backup.import.folder}")
    private String backupImportFolder;
    @Value("${backup.export.folder}")
    private String backupExportFolder;

    /**
     * Runs after injection, so both fields are already set. A whitespace-only value counts as
     * blank: for example, "  " logs the warning with the key name backup.import.folder.
     */
    @PostConstruct
    public void setUp() {
        if (StringUtils.isBlank(backupImportFolder)) {
            logger.warn(WARN_MESSAGE, "backup.import.folder");
        }
        if (StringUtils.isBlank(backupExportFolder)) {
            logger.warn(WARN_MESSAGE, "backup.export.folder");
        }
    }

    public String getBackupImportFolder() {
        return backupImportFolder;
    }

    public String getBackupExportFolder() {
        return backupExportFolder;
    }
}
