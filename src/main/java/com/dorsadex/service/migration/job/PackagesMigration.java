/*
 * Imports the packages in the configured backup import folder for express-type products and
 * remembers which ones are done. The global PREF_MIGRATED_PACKAGES preference holds the
 * comma-separated keys of imported entries. migrate skips those keys and imports the rest through
 * BPImportService.importBP with the caller's exclusion list. processPreference then merges the new
 * keys into the stored set, and updatePreferences writes it back. Any failure is rethrown as a
 * MigrationException, so the preference changes only after a successful import.
 */
package com.dorsadex.service.migration.job;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.dorsadex.service.migration.BPImportService;
import com.dorsadex.service.migration.exception.MigrationException;
import com.dorsadex.service.migration.model.BPImportInfo;
import com.dorsadex.service.migration.util.BackupDirectoryUtil;
import com.dorsadex.service.migration.util.ResourcesUtil;
import com.dorsadex.service.properties.MigrationProperties;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PackagesMigration {

    private static final Logger logger = LoggerFactory.getLogger(PackagesMigration.class);
    private static final String COMMA_SEPARATOR = ",";

    private final BPImportService migrationService;
    private final IPreferenceService preferenceService;
    private final MigrationProperties migrationProperties;

    @Autowired
    public PackagesMigration(BPImportService migrationService,
                             IPreferenceService preferenceService,
                             MigrationProperties migrationProperties) {
        this.migrationService = migrationService;
        this.preferenceService = preferenceService;
        this.migrationProperties = migrationProperties;
    }

    @Transactional
    public void migrate(List<String> excludedEntries) {
        if (ProductLicenseContextHolder.hasExpressType()) {
            try {
                Path importPath = BackupDirectoryUtil.checkFolder(migrationProperties.getBackupImportFolder());
                Preference migratedPref = preferenceService.getGlobalPreference(PreferenceKeys.PREF_MIGRATED_PACKAGES.name());
                // A missing preference or value yields an empty set, so every entry is imported.
                // Example: the stored value "a,b" gives {a, b}; split does not trim whitespace.
                Set<String> prefValues = (migratedPref == null || migratedPref.getStringValue() == null) ? new HashSet<>() : Arrays.stream(migratedPref.getStringValue().split(COMMA_SEPARATOR)).collect(Collectors.toSet());
                // Keeps only entries whose key is not yet recorded. Example: with stored {a, b}
                // and folder keys a, b and c, only c is imported.
                List<Map.Entry<String, BPImportInfo>> entries = ResourcesUtil.getImportDataMap(importPath).entrySet().stream().filter(migrationInfoEntry -> !prefValues.contains(migrationInfoEntry.getKey())).collect(Collectors.toList());
                migrationService.importBP(migrationProperties.getBackupImportFolder(), entries, excludedEntries);
                // Reached only if importBP returned normally; it gets the filtered list, so only
                // the newly imported keys are added.
                processPreference(migratedPref, entries);
            } catch (Exception e) {
                throw new MigrationException("Pre define import package failed.", e);
            }
        }
    }

    /**
     * Rebuilds the set from the stored string rather than reusing the one built in migrate, then
     * adds each imported key, with duplicates collapsing. Continuing the example, {a, b} plus c
     * gives {a, b, c}.
     */
    private void processPreference(Preference migratedPref, List<Map.Entry<String, BPImportInfo>> migrationInfoEntry) {
        Set<String> prefValues = new HashSet<>();
        if (migratedPref != null && migratedPref.getStringValue() != null) {
            String[] listOfPackages = migratedPref.getStringValue().split(COMMA_SEPARATOR);
            prefValues.addAll(Arrays.asList(listOfPackages));
        }
        for (Map.Entry<String, BPImportInfo> bpImportInfoEntry : migrationInfoEntry) {
            prefValues.add(bpImportInfoEntry.getKey());
        }
        // When no preference exists, a new one is created here and its key is set in
        // updatePreferences.
        updatePreferences(migratedPref != null ? migratedPref : new Preference(), prefValues);
    }

    private void updatePreferences(Preference migratedPref, Set<String> prefValues) {
        // Joined in HashSet iteration order, so the stored order may differ from import order;
        // only membership matters to migrate. An empty set becomes an empty string.
        migratedPref.setStringValue(StringUtils.join(prefValues, COMMA_SEPARATOR));
        // The key is set on every save, which a newly created Preference needs.
        migratedPref.setKey(PreferenceKeys.PREF_MIGRATED_PACKAGES.name());
        preferenceService.save(migratedPref);
        logger.info("Global preference [{}] is saved with data [{}]", PreferenceKeys.PREF_MIGRATED_PACKAGES.name(), migratedPref.getStringValue());
    }

}
