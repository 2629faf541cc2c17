/*
 * Moves global variables out of the data store named 'Global Variables Auto' and into the store
 * configured as the global variables store. migrate takes one of two paths. If the target store is
 * missing, the auto store is renamed to the target name. Otherwise the auto store's columns and
 * its configuration record are copied into the target, and the global variables store is switched
 * through the campaign configuration service. Nothing happens when there is no auto store or when
 * both names are the same.
 */
package com.zallero.requester.migration;

import com.zallero.crowdcontrol.webharvest.web.dto.RowDataDTO;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.campaign.ICampaignConfigurationParameterService;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;
import com.zallero.dorsadex.repository.interceptor.CurrentUserResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GVAutoToGVMigration {

    private static final Logger logger = LoggerFactory.getLogger(GVAutoToGVMigration.class);

    /**
     * Package-visible so that the creation migration can name this store in its logs.
     */
    static final String AUTO_DS_NAME = "Global Variables Auto";

    private final IExternalDataStoreService dataStoreService;
    private final ISystemExternalDataStoreService systemExternalDataStoreService;
    private final ICreateDataStoreService dataStoreCreationService;
    private final ICampaignConfigurationParameterService gvService;

    @Autowired
    public GVAutoToGVMigration(IExternalDataStoreService dataStoreService,
                               ISystemExternalDataStoreService systemExternalDataStoreService,
                               ICreateDataStoreService dataStoreCreationService,
                               ICampaignConfigurationParameterService gvService) {
        this.dataStoreService = dataStoreService;
        this.systemExternalDataStoreService = systemExternalDataStoreService;
        this.dataStoreCreationService = dataStoreCreationService;
        this.gvService = gvService;
    }

    /**
     * Runs in one Spring transaction, so the column copy, the row update and the switch commit or
     * roll back together when called through the Spring proxy.
     */
    @Transactional
    public void migrate() {
        ExternalDataStore autoDS = dataStoreService.getByName(AUTO_DS_NAME);
        if (autoDS != null) {
            String defaultGvDsName = systemExternalDataStoreService.getGlobalVariablesDataStoreName();
            // If the configured name is the auto name itself, the auto store already is the target
            // and there is nothing to move.
            if (AUTO_DS_NAME.equals(defaultGvDsName)) {
                logger.debug("Skipped GV migration because of equals DS names");
                return;
            }
            ExternalDataStore defaultGvDs = dataStoreService.getByName(defaultGvDsName);
            if (defaultGvDs == null) {
                String username = CurrentUserResolver.getUsername();
                String msg = String.format("Rename of '%s' to '%s'", AUTO_DS_NAME, defaultGvDsName);
                DataStoreAuditContext auditContext = new DataStoreAuditContext(username, msg);
                // Renaming keeps the auto store's columns and rows under the target name, and
                // records the current user and a rename message for audit.
                dataStoreService.updateDataStore(autoDS, defaultGvDsName, auditContext);
            } else {
                defaultGvDs = migrateGVWithValuesFromAutoToDefault(autoDS, defaultGvDs);
                gvService.switchGlobalVariablesDataStore(autoDS, defaultGvDs);
            }
        }
    }

    private ExternalDataStore migrateGVWithValuesFromAutoToDefault(ExternalDataStore autoDS, ExternalDataStore defaultGvDs) {
        String username = CurrentUserResolver.getUsername();
        DataStoreAuditContext auditContext =
                new DataStoreAuditContext(username, String.format("Adding column names from %s", AUTO_DS_NAME));
        // Columns are added before any values are written, so the row update below finds a column
        // for every header taken from the auto store.
        dataStoreCreationService.addColumns(defaultGvDs.getId(), autoDS.getColumnTypeMap(), auditContext);
        RowDataDTO dto = loadAutoGvValues(autoDS);

        auditContext =
                new DataStoreAuditContext(username, String.format("GV value migration from %s", AUTO_DS_NAME));
        // Values land in the target's configuration record, found by its id, in a single row
        // update.
        Long defaultGvRecordId = dataStoreService.loadRecordIdForConfigurationDataStore(defaultGvDs.getId());
        dataStoreService.updateRow(defaultGvDs, defaultGvRecordId, dto.getHeaders(), dto.getValues(), null, auditContext);
        return defaultGvDs;
    }

    /**
     * Turns the auto store's configuration record into parallel header and value arrays, where
     * position i in one matches position i in the other. Entries with a blank key are left out of
     * both arrays. Null values stay null, and every other value becomes its toString text, so a
     * number 5 is written as '5'.
     */
    private RowDataDTO loadAutoGvValues(ExternalDataStore autoDS) {
        Long autoRecordId = dataStoreService.loadRecordIdForConfigurationDataStore(autoDS.getId());
        Map<String, Object> autoValues = dataStoreService.loadByRecorId(autoDS, autoRecordId);

        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String item;
        for (Map.Entry<String, Object> entry : autoValues.entrySet()) {
            if (StringUtils.isBlank(entry.getKey())) {
                continue;
            }
            headers.add(entry.getKey());
            if (entry.getValue() == null) {
                item = null;
            } else {
                item = entry.getValue().toString();
            }
            values.add(item);
        }
        String[] headersAr = headers.toArray(new String[headers.size()]);
        String[] valuesAr = values.toArray(new String[values.size()]);
        RowDataDTO dto = new RowDataDTO();
        dto.setHeaders(headersAr);
        dto.setValues(valuesAr);
        return dto;
    }
}
