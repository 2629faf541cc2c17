/*
 * Runs the two import jobs in a fixed order: backups first, then the predefined packages. One
 * empty list is created per run and handed to both, so any entries the backup step records in it
 * are seen by the packages step.
 */
package com.dorsadex.service.migration.job;

import com.dorsadex.service.migration.BPImportService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("commonImportMigration")
public class CommonImportMigration {

    private static final Logger logger = LoggerFactory.getLogger(BPImportService.class);

    private final PackagesMigration packagesMigration;
    private final BackUpMigration backUpMigration;

    @Autowired
    public CommonImportMigration(PackagesMigration packagesMigration,
                                 BackUpMigration backUpMigration) {
        this.packagesMigration = packagesMigration;
        this.backUpMigration = backUpMigration;
    }

    /**
     * A MigrationException from the packages step propagates out of this method, while backup
     * failures are only logged inside BackUpMigration.
     */
    public void migrate() {
        logger.debug("Packages migration started");
        List<String> excludedEntries = new ArrayList<>();
        backUpMigration.migrate(excludedEntries);
        packagesMigration.migrate(excludedEntries);
        logger.debug("Packages migration finished");
    }
}
