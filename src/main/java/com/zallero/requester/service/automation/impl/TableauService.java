/*
 * Sends HTTP requests to a remote WFBI service and parses the JSON replies with Gson. The base URL
 * and the Basic credentials come from WFBIProperties. Each public method appends one of the path
 * constants to that URL and adds query parameters or a body. Every GET takes its headers from
 * acceptJsonEntity, and every request carries the header built by addAuthorizationHeaders. Most
 * methods log failures and return a fallback (null, false or an empty list). compareExperiments
 * instead rethrows, and it turns the service's verdict into 1 or -1 through compareResult.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationConfiguration;
import com.zallero.requester.model.automation.Execution;
import com.zallero.requester.model.automation.PrecisionRecallCrossInitialValue;
import com.zallero.requester.service.automation.ITableauService;
import com.zallero.dorsadex.model.task.ExperimentData;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.service.properties.WFBIProperties;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class TableauService implements ITableauService {

    /**
     * Shared log text for the failures caught in getAutomationConfiguration, getInitPrecision and
     * getExperimentGroupsByFragment.
     */
    private final static String EXCEPTION_MESSAGE = "Failed to get data from tableau";

    /**
     * Each path is appended directly to getWfbiServiceUrl(), so a base ending in "/api" plus
     * MAPPING_DATA_SIMPLE gives "/api/data"; the base must therefore not end with a slash.
     */
    private static final String NEW_CURVE = "/new-curve/check";
    private static final String COMPARE_EXPERIMENTS = "/experiment/compare";
    private static final String EXECUTION_HISTORY = "/execution-history";
    private static final String EXPERIMENTS = "/experiments";
    private static final String MAPPING_DATA_SIMPLE = "/data";
    private static final String PRECISION_RECALL_CROSS = "/point";
    private static final String PRECISION_RECALL_POINTS = "/points";
    private static final String UPLOAD_EVAL_RESULTS = "/uploadEvalResults";

    private static final Logger logger = LoggerFactory.getLogger(TableauService.class);

    /**
     * The only state is these two injected collaborators; wfbiProperties is read again on every
     * request for both the URL and the credentials.
     */
    private final RestTemplate restTemplate;
    private final WFBIProperties wfbiProperties;

    @Autowired
    public TableauService(RestTemplate restTemplate, WFBIProperties wfbiProperties) {
        this.restTemplate = restTemplate;
        this.wfbiProperties = wfbiProperties;
    }

    @Override
    public AutomationConfiguration getAutomationConfiguration(AutomationConfig automationConfig){
        // Stays null when anything in the try throws, including a missing automation
        // recommendation, so callers must handle a null configuration.
        AutomationConfiguration result = null;
        try {
            // The "precision" query parameter is filled from getTargetQuality, and the experiment
            // id goes out as "experiment_name".
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + MAPPING_DATA_SIMPLE)
                    .queryParam("precision", automationConfig.getAutomationRecommendation().getTargetQuality())
                    .queryParam("experiment_name", automationConfig.getAutomationRecommendation().getExperimentId())
                    .queryParam("experiment_group", automationConfig.getAutomationRecommendation().getExperimentGroup());
            HttpEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, acceptJsonEntity(), String.class);
            result =  GsonUtils.GSON.fromJson(response.getBody(), AutomationConfiguration.class);

        } catch (Exception e) {
            logger.error(EXCEPTION_MESSAGE, e);
        }
        return result;
    }

    @Override
    public int compareExperiments(String expGroup1, String expName1, String expGroup2, String expName2,
                                  Double targetPrecision, Boolean isAutomationApplied) {

        // A missing second experiment means nothing to compare against, so the first experiment is
        // accepted (1) without calling the service.
        if (expGroup2 == null || expName2 == null) {
            logger.warn("compareExperiments: {}/{} experiment selected(first experiment for Run)", expGroup1, expName1);
            return 1;
        }
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            addAuthorizationHeaders(headers);

            // The map is sent as the JSON body; each group is an ExperimentGroupBodyPart holding
            // one experiment name in its experiments array.
            Map<String, Object> body = new HashMap<>();
            body.put("experiment_group1", new ExperimentGroupBodyPart(expGroup1, expName1));
            body.put("experiment_group2", new ExperimentGroupBodyPart(expGroup2, expName2));
            body.put("target_precision", targetPrecision);
            body.put("is_automation_applied", isAutomationApplied);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);

            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + COMPARE_EXPERIMENTS);

            ResponseEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.POST, entity, String.class);

            HttpStatus statusCode = response.getStatusCode();
            // Any status other than 200 is treated as a failure, even another 2xx code.
            if (statusCode != HttpStatus.OK) {
                logger.error("compareExperiments: Failed to get data from tableau, response code = {}", statusCode);
                throw new RuntimeException("Failed to get data from tableau, response code = " + statusCode);
            }

            // The reply is read as a plain map whose "message" and "result" entries drive the
            // outcome; a non-empty message is only logged here, and compareResult decides what it
            // means.
            Map<String, String> responseResult = GsonUtils.GSON.fromJson(response.getBody(), Map.class);
            logger.debug("compareExperiments: Response result: {}", responseResult);
            String message = responseResult.get("message");
            if (!StringUtils.isEmpty(message)) {
                logger.error("compareExperiments: Error response for compareExperiments: {}", message);
            }
            return compareResult(expGroup1, expName1, expGroup2, expName2, message, responseResult.get("result"));
        } catch (Exception e) {
            logger.error("compareExperiments: Failed to get data from tableau", e);
            // Unlike the read methods, failures are logged and rethrown, so the caller sees every
            // error from the comparison.
            throw e;
        }
    }

    /**
     * Maps the service's result text onto the CompareExperimentsResult constants: "SKIP" gives -1,
     * "APPLY" and "TUNE" give 1, and "ERROR" throws with the service message. An unknown text such
     * as "FOO" makes valueOf throw IllegalArgumentException, which is wrapped as "Incorrect result
     * type FOO".
     */
    private int compareResult(String expGroup1, String expName1, String expGroup2, String expName2,
                              String message, String result) {
        try {
            CompareExperimentsResult compareResult = CompareExperimentsResult.valueOf(result);
            switch (compareResult) {
                case SKIP:
                    logger.info("New Experiment {}/{} was not better than old {}/{}.", expGroup1, expName1, expGroup2, expName2);
                    return -1;
                case APPLY:
                    logger.info("Experiment was updated from {}/{} to {}/{}", expGroup2, expName2, expGroup1, expName1);
                    return 1;
                case TUNE:
                    logger.info("Experiment {}/{} partly better than {}/{}. WFBI service return TUNE option.", expGroup1, expName1, expGroup2, expName2);
                    return 1;
                case ERROR:
                    // This RuntimeException is not an IllegalArgumentException, so it passes the
                    // catch below unwrapped.
                    throw new RuntimeException(String.format("Error during comparing experiments: %s(%s/%s with %s/%s).", message, expGroup1, expName1, expGroup2, expName2));
                default:
                    logger.error("Can not process incompatible status.");
                    // Thrown so that the catch below rewraps it with the offending result text.
                    throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Error during comparing experiments: Incorrect result type " + result, e);
        }
    }

    @Override
    public Double getInitPrecision(String experimentName, String experimentGroup) {
        PrecisionRecallCrossInitialValue result = null;
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + PRECISION_RECALL_CROSS)
                    .queryParam("experiment_name", experimentName)
                    .queryParam("experiment_group", experimentGroup);
            HttpEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, acceptJsonEntity(), String.class);
            result = GsonUtils.GSON.fromJson(response.getBody(), PrecisionRecallCrossInitialValue.class);
        } catch (Exception e) {
            logger.error(EXCEPTION_MESSAGE, e);
        }
        // A null here means the request or the parsing failed and was logged, so callers get null
        // rather than an exception.
        if (result != null) {
            return result.getPrecision();
        }
        return null;
    }

    @Override
    public List<PrecisionRecallCrossInitialValue> getPrecisionRecallPoint(String experimentGroup, String experimentName, String targetPrecision) {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + PRECISION_RECALL_POINTS)
                    .queryParam("experiment_name", experimentName)
                    .queryParam("experiment_group", experimentGroup)
                    .queryParam("target_precision", targetPrecision);
            HttpEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, acceptJsonEntity(), String.class);
            // The TypeToken keeps the element type, so the list holds
            // PrecisionRecallCrossInitialValue objects rather than raw maps.
            return GsonUtils.GSON.fromJson(response.getBody(), new TypeToken<List<PrecisionRecallCrossInitialValue>>(){}.getType());
        } catch (Exception e) {
            logger.error("Failed to get data from wf-ml service", e);
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isNewWidgetAvailable(String experimentName, String experimentGroup) {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + NEW_CURVE)
                    .queryParam("experiment_name", experimentName)
                    .queryParam("experiment_group", experimentGroup);
            HttpEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, acceptJsonEntity(), String.class);
            // A body of "null" makes the cast yield null, and unboxing that throws inside the try,
            // so the method answers false.
            return (Boolean) GsonUtils.GSON.fromJson(response.getBody(), new TypeToken<Boolean>() {
            }.getType());
        } catch (Exception e) {
            logger.error("Failed to check whether advanced calibration is available for experiment '{}'", experimentName, e);
        }
        return false;
    }

    @Override
    public List<Execution> getExecutionHistory(String experimentGroup) {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + EXECUTION_HISTORY)
                    .queryParam("experiment_group", experimentGroup);
            HttpEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, acceptJsonEntity(), String.class);
            // A dedicated Gson is built so that date fields in Execution are parsed with the
            // "yyyy-MM-dd HH:mm:ss" pattern; the shared GsonUtils instance is not used here.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            return gson.fromJson(response.getBody(), new TypeToken<List<Execution>>() {
            }.getType());
        } catch (Exception e) {
            logger.error("Failed to get data from wf-ml service", e);
        }
        return Collections.emptyList();
    }

    @Override
    public List<ExperimentData> getExperimentGroupsByFragment(String fragment, boolean modelAutoSwitch) {
        // Filled with one entry per key of the reply; it stays empty on Cyrillic input, on a
        // failed call or on a null body.
        List<ExperimentData> result = new ArrayList<>();
        // fragments containing Cyrillic characters yield no results
        for (int i = 0; i < fragment.length(); i++) {
            if (Character.UnicodeBlock.of(fragment.charAt(i)).equals(Character.UnicodeBlock.CYRILLIC)) {
                return result;
            }
        }
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + EXPERIMENTS)
                    .queryParam("fragment", fragment);
            HttpEntity<String> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, acceptJsonEntity(), String.class);
            Map<String, String> respResult = GsonUtils.GSON.fromJson(response.getBody(), GsonUtils.TYPE_MAP_STRING_STRING);
            if (respResult != null) {
                // Each key and value of the returned object become the first two constructor
                // arguments, in the map's iteration order.
                for (Map.Entry<String, String> entry : respResult.entrySet())
                    result.add(new ExperimentData(entry.getKey(), entry.getValue(), null, modelAutoSwitch));
            }
        } catch (Exception e) {
            logger.error(EXCEPTION_MESSAGE, e);
        }
        return result;
    }

    @Override
    public void uploadEvalResults(String experimentGroupId) {
        logger.info("Send reques to upload evaluatin resutls for egid = {}", experimentGroupId);
        // The URL is built outside the try, so an invalid base URL reaches the caller, while
        // request failures are only logged.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(wfbiProperties.getWfbiServiceUrl() + UPLOAD_EVAL_RESULTS);
        try {
            // The experiment group id is sent as a form-style parameter rather than as a query
            // parameter; the response body is ignored.
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("experimentGroupId", experimentGroupId);

            HttpHeaders headers = new HttpHeaders();
            addAuthorizationHeaders(headers);

            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(params, headers);
            restTemplate.exchange(builder.build().toUri(), HttpMethod.POST, request, String.class);
        } catch (Exception e) {
            logger.error("Error during upload eval results to DB", e);
        }
    }

    /**
     * Builds a body-less entity for GET calls, asking for JSON and carrying Basic credentials.
     */
    private HttpEntity<?> acceptJsonEntity() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        addAuthorizationHeaders(headers);
        return new HttpEntity<>(headers);
    }

    /**
     * Encodes "username:password" as Base64 for HTTP Basic auth: username "u" and password "p"
     * give "u:p", which becomes "Basic dTpw". headers.add appends a value, so each request needs a
     * fresh HttpHeaders to end up with a single Authorization value.
     */
    private void addAuthorizationHeaders(HttpHeaders headers) {
        String plainCreds = wfbiProperties.getUsername() + ":" + wfbiProperties.getPassword();
        byte[] plainCredsBytes = plainCreds.getBytes();
        byte[] base64CredsBytes = Base64.encodeBase64(plainCredsBytes);
        String base64Creds = new String(base64CredsBytes);
        headers.add("Authorization", "Basic " + base64Creds);
    }

    /**
     * The JSON shape of one experiment group in the compare request: the getters expose "name" and
     * "experiments". For example, ("grp", "exp1") serializes to a name of grp with experiments
     * ["exp1"].
     */
    private class ExperimentGroupBodyPart {

        private String name;
        private String[] experiments;

        /**
         * Wraps the single experiment in a one-element array, the list form the compare body uses.
         */
        ExperimentGroupBodyPart(String name, String experiment) {
            this.name = name;
            this.experiments = new String[]{experiment};
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String[] getExperiments() {
            return experiments;
        }

        public void setExperiments(String[] experiments) {
            this.experiments = experiments;
        }
    }
}
