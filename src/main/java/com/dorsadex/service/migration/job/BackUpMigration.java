/*
 * Imports the backed-up packages from the configured backup export folder once, and only for
 * express-type products. migrate treats the IMPORT_BACKUP_PACKAGES preference as a done flag.
 * While it is false, migrate turns the folder's import data map into a list of entries and passes
 * them, with the caller's exclusion list, to BPImportService.importBP. updatePreferences then sets
 * the flag so later runs skip the import. A failed import is logged rather than thrown, which
 * leaves the flag unset so the import is tried again on a later run.
 */
package com.dorsadex.service.migration.job;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.dorsadex.service.migration.BPImportService;
import com.dorsadex.service.migration.model.BPImportInfo;
import com.dorsadex.service.migration.util.BackupDirectoryUtil;
import com.dorsadex.service.migration.util.ResourcesUtil;
import com.dorsadex.service.properties.MigrationProperties;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.lang.Boolean.TRUE;

@Service
public class BackUpMigration {

    private static final Logger logger = LoggerFactory.getLogger(BackUpMigration.class);

    private final BPImportService migrationService;
    private final IPreferenceService preferenceService;
    private final MigrationProperties migrationProperties;

    @Autowired
    public BackUpMigration(BPImportService migrationService,
                           IPreferenceService preferenceService,
                           MigrationProperties migrationProperties) {
        this.migrationService = migrationService;
        this.preferenceService = preferenceService;
        this.migrationProperties = migrationProperties;
    }

    @Transactional
    public void migrate(List<String> excludedEntries) {
        if (ProductLicenseContextHolder.hasExpressType()) {
            Path backupExportFolderPath = BackupDirectoryUtil.checkFolder(migrationProperties.getBackupExportFolder());
            // A missing preference counts as false, so an installation that never ran this step
            // performs the import.
            boolean backUpMigratedPackages = preferenceService.getBooleanTypePreference(PreferenceKeys.IMPORT_BACKUP_PACKAGES, false);
            if (!backUpMigratedPackages) {
                // importBP receives the entries as a list, so the map's entry set is copied into
                // one; the order follows the map returned by ResourcesUtil.
                Set<Map.Entry<String, BPImportInfo>> entrySet = ResourcesUtil.getImportDataMap(backupExportFolderPath).entrySet();
                List<Map.Entry<String, BPImportInfo>> entries = new ArrayList<>(entrySet);
                try {
                    migrationService.importBP(migrationProperties.getBackupExportFolder(), entries, excludedEntries);
                    // The flag is written only after importBP returns normally; an exception skips
                    // this line and goes to the catch block.
                    updatePreferences();
                } catch (Exception e) {
                    logger.error("Backup import failed", e);
                }
            }
        }
    }

    /**
     * Upserts the global IMPORT_BACKUP_PACKAGES preference to true. An existing record is reused
     * and updated in place; otherwise a new one is created with its key set. Either way it is
     * saved.
     */
    private void updatePreferences() {
        Preference preference;
        Optional<Preference> optionalPreference = Optional.ofNullable(preferenceService.getGlobalPreference(PreferenceKeys.IMPORT_BACKUP_PACKAGES.name()));
        if (optionalPreference.isPresent()) {
            preference = optionalPreference.get();
            preference.setBooleanValue(TRUE);
        } else {
            preference = new Preference();
            preference.setBooleanValue(TRUE);
            preference.setKey(PreferenceKeys.IMPORT_BACKUP_PACKAGES.name());
        }
        preferenceService.save(preference);
        logger.info("Global optionalPreference [{}] is saved with data [{}]", PreferenceKeys.IMPORT_BACKUP_PACKAGES.name(), TRUE);
    }
}
