/*
 * Makes sure the global variables data store exists and then runs the one-time move from the auto
 * store. If the configured store is missing, it is created with a single 'default_value' column,
 * and a failure is logged rather than thrown. A global preference flag is then read, and
 * GVAutoToGVMigration.migrate runs only while that flag is false.
 */
package com.zallero.requester.migration;

import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.dorsadex.utils.datastore.DataStoreUtils;
import com.dorsadex.utils.logger.ConfigLogger;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalVariablesDataStoreCreationMigration {

    /**
     * Name of the only column the store is created with.
     */
    public static final String DEFAULT_VALUE_GLOBAL_VARIABLE = "default_value";
    private static final Logger logger = ConfigLogger.logger;

    private final IExternalDataStoreService dataStoreService;
    private final ISystemExternalDataStoreService systemExternalDataStoreService;
    private final ICampaignConfigurationParameterService configurationParameterService;
    private final GVAutoToGVMigration gvAutoMigration;
    private final IPreferenceService preferenceService;

    @Autowired
    public GlobalVariablesDataStoreCreationMigration(
            IExternalDataStoreService dataStoreService,
            ISystemExternalDataStoreService systemExternalDataStoreService,
            ICampaignConfigurationParameterService configurationParameterService,
            GVAutoToGVMigration gvAutoMigration,
            IPreferenceService preferenceService) {
        this.dataStoreService = dataStoreService;
        this.systemExternalDataStoreService = systemExternalDataStoreService;
        this.configurationParameterService = configurationParameterService;
        this.gvAutoMigration = gvAutoMigration;
        this.preferenceService = preferenceService;
    }

    public void createGlobalVariablesDataStore() {
        String name = systemExternalDataStoreService.getGlobalVariablesDataStoreName();
        ExternalDataStore dataStore = dataStoreService.getByName(name);

        if (dataStore == null) {
            // Creation is audited under the fixed user name 'System' rather than the current user.
            String user = "System";
            DataStoreAuditContext auditContext = new DataStoreAuditContext(user, "Creation of system global variables store");
            try {
                List<String> testColumnList = Collections.singletonList(DEFAULT_VALUE_GLOBAL_VARIABLE);
                configurationParameterService.createConfigurationDataStore(name, testColumnList, auditContext);
                logger.info("Data store '{}' was created", name);
            } catch (Exception e) {
                String baseMessage = "Failed to create global variables value store.";
                // A failure whose message says the store's table already exists is logged with its
                // own explanation: the table is present even though no store record by this name
                // was found. Any other failure is logged with its stack trace. In both cases the
                // method carries on to the migration.
                String tableName = DataStoreUtils.getDataStoreTableName(name);
                String checkMessage = tableName + " already exists";
                if (e.getMessage() != null && e.getMessage().contains(checkMessage)) {
                    logger.error(baseMessage + " Because the table '{}' already exists in data store but doesn't exist in Control Tower database. ", name);
                } else {
                    logger.error(baseMessage, e);
                }
            }
        }

        // GV migration section
        boolean migrated = preferenceService.getBooleanTypePreference(
                PreferenceKeys.MIGRATION_TRANSFER_GV_FROM_GVAUTO_FINISHED, false);
        // If creation succeeded, the target store now exists, so migrate takes its copy-and-switch
        // path. If creation failed, migrate renames the auto store instead.
        if (!migrated) {
            try {
                gvAutoMigration.migrate();

                // The flag is saved only after migrate returns. A failed migration therefore
                // leaves it false, and the migration is tried again on the next call.
                preferenceService.saveGlobalPreferenceValue(
                        PreferenceKeys.MIGRATION_TRANSFER_GV_FROM_GVAUTO_FINISHED.name(), true);
            } catch (Exception e) {
                logger.error("Failed to migrate GV values from '{}'", GVAutoToGVMigration.AUTO_DS_NAME, e);
            }
        } else {
            logger.debug("'{}' values were already migrated", GVAutoToGVMigration.AUTO_DS_NAME);
        }
    }
}
