/*
 * Stops a running evaluation job for a training run and records the outcome in the job datastore.
 * stopEvalJob looks up the experiment group of the run's active job, and processSelectResult
 * decides whether a remote stop is needed. The stop request is posted as JSON to the automation
 * service. updateStatus then writes FORCE_STOP or FORCE_STOP_FAILED for every row with the run's
 * root UUID. Datastore failures during the lookup are logged and swallowed, so the caller gets no
 * error.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.service.automation.IAutomationEvalService;
import com.zallero.requester.service.automation.constant.JobStatus;
import com.zallero.requester.service.datastore.IDataStoreSelectionService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.dto.DbRowDTO;
import com.zallero.requester.service.run.impl.RunService;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.service.properties.AutomationProperties;
import com.dorsadex.utils.datastore.DataStoreUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation of {@link IAutomationEvalService}
 */
@Service
public class AutomationEvalService implements IAutomationEvalService {
    private static final Logger logger = LoggerFactory.getLogger(AutomationEvalService.class);
    /**
     * JSON key that carries the experiment group in the stop request body.
     */
    private static final String EXPERIMENT_GROUP_PARAM = "experimentGroupId";
    private static final String STOP_EVAL_METHOD = "/stopEval";

    private final IExternalDataStoreService externalDataStoreService;
    private final IDataStoreSelectionService dataStoreSelectionService;
    private final RunService runService;
    private final RestTemplate restTemplate;
    private final AutomationProperties automationProperties;
    /**
     * Template for the datastore connection, chosen by qualifier; it is used only for status
     * updates, while reads go through the selection service.
     */
    private final JdbcTemplate template;

    /**
     * Dependencies are injected through the constructor and kept in final fields.
     */
    @Autowired
    public AutomationEvalService(IExternalDataStoreService externalDataStoreService,
                                 IDataStoreSelectionService dataStoreSelectionService,
                                 RunService runService,
                                 RestTemplate restTemplate,
                                 AutomationProperties automationProperties,
                                 @Qualifier("jdbcTemplateDS") JdbcTemplate template) {
        this.externalDataStoreService = externalDataStoreService;
        this.dataStoreSelectionService = dataStoreSelectionService;
        this.runService = runService;
        this.restTemplate = restTemplate;
        this.automationProperties = automationProperties;
        this.template = template;
    }

    /**
     * Only training runs are handled; any other automation type returns without doing anything.
     */
    @Override
    @Transactional
    public void stopEvalJob(Long runId) {
        // The root run UUID, not the run's own UUID, identifies the job rows queried and updated
        // below.
        Run run = runService.getById(runId);
        if(run.getDescription().getAutomationType() == RunAutomationType.TRAIN) {
            try {
                ExternalDataStore dataStore = externalDataStoreService.getByName("WFML_Job_Data");
                // Selects the experiment group of this root run's jobs that are still PREPARING or
                // IN_PROGRESS; finished or already stopped jobs are not matched.
                String query = String.format("SELECT %s FROM %s WHERE %s='%s' AND status IN(%s)",
                        "experimentgroup",
                        DataStoreUtils.getDataStoreTableName(dataStore.getName()),
                        "automationrootrunuuid",
                        run.getRootRunUUID(),
                        "'" + JobStatus.PREPARING.name() + "','" + JobStatus.IN_PROGRESS.name() + "'"
                        );
                logger.debug("Select query: {}", query);
                List<DbRowDTO> rows = dataStoreSelectionService.executeSelectQuery(-1, query);
                // Exactly one active job is required; when there are none or several, this is only
                // logged and no status changes.
                if(rows.size() == 1) {
                    processSelectResult(run, dataStore, rows);
                } else {
                    logger.info("Active job for training with run uuid {} not found", run.getRootRunUUID());
                }
            } catch (DataAccessException e) {
                logger.error("Query to datastore was failed with root run uuid={} with error {}", run.getUuid(), e);
            }
        }
    }

    /**
     * Process current database query to obtain experiment group field
     * @param run Training run link
     * @param dataStore Job datastore
     * @param rows Selected rows
     */
    private void processSelectResult(Run run, ExternalDataStore dataStore, List<DbRowDTO> rows) {
        Object[] rowData = rows.get(0).getRowData();
        // A job without an experiment group has nothing to stop remotely, so it is marked
        // FORCE_STOP directly.
        if(rowData[0] == null) {
            updateStatus(dataStore, run, JobStatus.FORCE_STOP.name());
        } else {
            processExperimentGroupRow(run.getRootRunUUID(), dataStore, run, rowData[0].toString());
        }
    }

    /**
     * Stops current evaluation job using remote rest API
     * @param rootRunUUID Run uuid
     * @param dataStore Job datastore
     * @param run Training run link
     * @param experimentGroup Experiment group id for current training job
     */
    private void processExperimentGroupRow(String rootRunUUID, ExternalDataStore dataStore, Run run, String experimentGroup) {
        Map<String, String> objects = new HashMap<>();
        objects.put(EXPERIMENT_GROUP_PARAM, experimentGroup);
        try {
            // A non-OK response and a thrown exception both end as FORCE_STOP_FAILED, so
            // FORCE_STOP is stored only when the service confirmed the stop.
            boolean result = sendStopEvalRequestSuccess(objects);
            if(result) {
                updateStatus(dataStore, run, JobStatus.FORCE_STOP.name());
            } else {
                updateStatus(dataStore, run, JobStatus.FORCE_STOP_FAILED.name());
            }
        } catch (Exception e) {
            updateStatus(dataStore, run, JobStatus.FORCE_STOP_FAILED.name());
            logger.error("Failed to process stop eval request with root run uuid={} with error {}", rootRunUUID, e);
        }
    }

    /**
     * Updates automation status for current job to job datastore
     */
    private void updateStatus(ExternalDataStore dataStore, Run run, String status) {
        // Table and column names are formatted into the statement, while status and root UUID are
        // bound as parameters; every row with that root UUID gets the new status, not just the
        // active one.
        String query = String.format("UPDATE %s SET status=? WHERE %s=?",
                DataStoreUtils.getDataStoreTableName(dataStore.getName()),
                "automationrootrunuuid");
        template.update(query, status, run.getRootRunUUID());
    }

    /**
     * Returns true only for HTTP 200; any other status gives false, with 401 logged under its own
     * message.
     */
    private boolean sendStopEvalRequestSuccess(Map<String, String> objects) {
        HttpEntity<String> entity = getRequestHttpEntity(objects);
        ResponseEntity<String> responseEntity = restTemplate.exchange(
                automationProperties.getServiceURL() + STOP_EVAL_METHOD,
                HttpMethod.POST,
                entity,
                String.class
        );
        if (responseEntity.getStatusCode() == HttpStatus.OK) {
            logger.info("Evaluation job for experiment group {} successfully stopped on server", objects.get(EXPERIMENT_GROUP_PARAM));
            return true;
        } else if (responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            logger.error("UNAUTHORIZED error during stop evaluation job for experiment group {}", objects.get(EXPERIMENT_GROUP_PARAM));
        } else {
            logger.error("Error with status {} during stop evaluation job for experiment group {}", responseEntity.getStatusCode(), objects.get(EXPERIMENT_GROUP_PARAM));
        }
        return false;
    }

    /**
     * The body is the parameter map serialized to JSON, here one key experimentGroupId holding the
     * group id.
     */
    private HttpEntity<String> getRequestHttpEntity(Map<String, String> objects) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        addAuthorizationHeaderIdNeeded(headers);
        return new HttpEntity<>(GsonUtils.GSON.toJson(objects), headers);
    }

    /**
     * Adds HTTP Basic authentication only when both username and password are configured:
     * username, colon and password are Base64-encoded from US-ASCII bytes and sent as "Basic "
     * followed by the encoding.
     */
    private void addAuthorizationHeaderIdNeeded(HttpHeaders headers) {
        if (automationProperties.getServiceUsername() != null && automationProperties.getServicePassword() != null) {
            String auth = automationProperties.getServiceUsername() + ":" + automationProperties.getServicePassword();
            byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
            String authHeader = "Basic " + new String(encodedAuth);
            headers.set("Authorization", authHeader);
        }
    }
}
