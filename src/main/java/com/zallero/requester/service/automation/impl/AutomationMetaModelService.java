/*
 * Client for a remote automation (WF-ML) service that sends authenticated JSON GET requests built
 * from a base URL and credentials held in AutomationProperties. Three queries share one request
 * helper: the list of hyper models, mapped into use cases; whether a model can be evaluated for
 * given record counts, reduced to a version string or null; and a model's raw detail map. A blank
 * base URL is logged at startup, and it makes every query return an empty or null result without
 * calling out. When the helper fails with ServiceNotAvailableException or
 * UnsuccessfulOperationException, the public methods rethrow the failure as AutomationException.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.automation.MetaModelType;
import com.zallero.requester.model.automation.MetaModelUseCase;
import com.zallero.requester.service.automation.IAutomationMetaModelService;
import com.zallero.requester.service.automation.exception.AutomationException;
import com.dorsadex.service.properties.AutomationProperties;
import com.dorsadex.service.util.HeaderUtil;
import com.dorsadex.utils.rest.RestUtils;
import com.dorsadex.utils.rest.ServiceNotAvailableException;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class AutomationMetaModelService implements IAutomationMetaModelService {

    private static final Logger logger = LoggerFactory.getLogger(AutomationMetaModelService.class);

    /**
     * Path suffixes are appended to the configured service URL with no separator added, so a URL
     * ending in a slash produces a double slash.
     */
    private static final String MAPPING_LIST_TAGS = "/listHyperModels";
    private static final String MAPPING_MODEL_DETAILS = "/hyperModelDetails";
    private static final String MAPPING_MODEL_STATUS = "/isEvalAvailable";
    /**
     * Used as the description, group and type of the single model type assigned to every use case.
     */
    private static final String OTHER = "Other";

    private final RestTemplate restTemplate;
    private final AutomationProperties automationProperties;

    @Autowired
    public AutomationMetaModelService(RestTemplate restTemplate,
                                      AutomationProperties automationProperties) {
        this.restTemplate = restTemplate;
        this.automationProperties = automationProperties;
    }

    @PostConstruct
    public void init() {
        // Runs once after construction and only logs; the bean still starts with a blank URL, and
        // each public method repeats the check.
        if (StringUtils.isBlank(automationProperties.getServiceURL())) {
            logAutomationUrlError();
        }
    }

    /**
     * Retrieves available hyper model use cases from automation
     *
     * @return List<MetaModelUseCase>
     */
    @Override
    public List<MetaModelUseCase> getAvailableHyperModelUseCases() throws AutomationException {
        if (StringUtils.isBlank(automationProperties.getServiceURL())) {
            logAutomationUrlError();
            return Collections.emptyList();
        }
        // fromHttpUrl parses the joined string, so the configured URL must be an absolute http or
        // https URL, and a parse failure is thrown before the try below.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(automationProperties.getServiceURL() + MAPPING_LIST_TAGS);
        List<Map<String, String>> response;
        try {
            // The body is deserialized as Object, so a JSON array arrives as a list of maps; the
            // cast is unchecked, and a different shape only fails when entries are read.
            response = (List<Map<String, String>>) getResultFromJson(builder);
        } catch (ServiceNotAvailableException | UnsuccessfulOperationException e) {
            throw new AutomationException(e.getMessage(), e);
        }
        List<MetaModelUseCase> result = new ArrayList<>();
        // One instance is shared by all returned use cases, so changing it on one changes it for
        // all.
        MetaModelType otherModelType = new MetaModelType();
        otherModelType.setDescription(OTHER);
        otherModelType.setGroup(OTHER);
        otherModelType.setType(OTHER);
        for (Map<String, String> stringStringMap : response) {
            // A key missing from an entry leaves the matching field null rather than failing.
            String hyperModelName = stringStringMap.get("hyperModelName");
            String title = stringStringMap.get("title");
            String description = stringStringMap.get("description");

            MetaModelUseCase metaModelUseCase = new MetaModelUseCase();
            metaModelUseCase.setCode(hyperModelName);
            metaModelUseCase.setDescription(description);
            metaModelUseCase.setTitle(title);
            metaModelUseCase.setModelType(otherModelType);

            result.add(metaModelUseCase);
        }
        return result;
    }

    /**
     * Returns the available model version for the specified code and record counts, or null if none is available
     */
    @Override
    public String getAvailableAutomationModelVersion(int answerCount, int newRecordCount, String modelCode) throws AutomationException {

        if (StringUtils.isBlank(automationProperties.getServiceURL())) {
            logAutomationUrlError();
            return null;
        }

        logger.info("Checking model availability for modelCode '{}', answerCount = {} and delta = {}", modelCode, answerCount, newRecordCount);
        // For example, answerCount 120, newRecordCount 15 and modelCode "abc" give
        // <serviceURL>/isEvalAvailable?docsNum=120&name=abc&delta=15.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(automationProperties.getServiceURL() + MAPPING_MODEL_STATUS)
                .queryParam("docsNum", answerCount)
                .queryParam("name", modelCode)
                .queryParam("delta", newRecordCount);

        Map resultResponse;
        try {
            resultResponse = (Map) getResultFromJson(builder);
        } catch (ServiceNotAvailableException e) {
            // Unlike the use case listing, both failures here get fixed messages and the original
            // exception is only logged, not attached as a cause.
            logger.warn("Automation not available", e);
            throw new AutomationException("Automation Service is currently not available. Please try again later");
        } catch (UnsuccessfulOperationException e) {
            logger.warn("Failed to evaluate Cognitive Bot", e);
            throw new AutomationException("Failed to Evaluate Cognitive Bot. Reason: {}", e.getMessage());
        }

        // "available" is read through toString and Boolean.valueOf, so true or "true" in any
        // letter case gives true and any other value gives false; a null body also gives false.
        // For example, {"available":"TRUE","hyperModelVersion":"3"} returns "3", and
        // {"available":"no"} returns null.
        boolean checkResult  = resultResponse != null ? Boolean.valueOf(resultResponse.get("available").toString()) : false;

        return checkResult ? (String)resultResponse.get("hyperModelVersion") : null;
    }


    @Override
    public  Map getAutomationModelDetails(String modelCode, String version) throws AutomationException {
        if (StringUtils.isBlank(automationProperties.getServiceURL())) {
            logAutomationUrlError();
            return null;
        }
        logger.info("Get model details for modelCode '{}', version = '{}' ", modelCode, version);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(automationProperties.getServiceURL() + MAPPING_MODEL_DETAILS)
            .queryParam("name", modelCode)
            .queryParam("version", version);

        try {
            // Returns the parsed JSON body as it is, a raw map whose keys are not checked.
            return  (Map) getResultFromJson(builder);
        } catch (ServiceNotAvailableException e) {
            logger.warn("Automation not available", e);
            throw new AutomationException("Automation Service is currently not available. Please try again later");
        } catch (UnsuccessfulOperationException e) {
            logger.warn("Failed to evaluate Cognitive Bot", e);
            // Failures are translated the same way as in the availability check, with a different
            // message for unsuccessful calls.
            throw new AutomationException("Training is not available for instance {}", e.getMessage());
        }
    }


    /**
     * Sends a GET with Accept set to JSON and an authorization header built from the configured
     * username and password. It returns the body typed only as Object, for each caller to cast to
     * the shape it expects.
     */
    private Object getResultFromJson(UriComponentsBuilder builder) throws ServiceNotAvailableException, UnsuccessfulOperationException {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);

            HeaderUtil.createAuthorizationHeader(headers, automationProperties.getServiceUsername(), automationProperties.getServicePassword());

            HttpEntity<?> entity = new HttpEntity<>(headers);
            HttpEntity<Object> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.GET, entity, Object.class);

            return response.getBody();
        } catch ( HttpClientErrorException | HttpServerErrorException e) {
            RestUtils.verifyConnectionError("WF-ML service", builder, e);
            throw e;
        } catch (Exception e) {
            logger.error("Failed to call {}. Exception is {}", builder.build().toUri(), e);
            throw new UnsuccessfulOperationException("Unexpected error connecting WF-ML Service", e);
        }
    }

    private void logAutomationUrlError() {
        logger.error("Automation URL is not configured for this instance.");
    }


}
