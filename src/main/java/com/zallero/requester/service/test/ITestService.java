/*
 * Declares test-oriented operations spanning business processes, external data stores, answers,
 * preferences, filters, data uploads, rule and workforce listings, geolocation settings and task
 * creation. Several methods declare InvalidParameterException and InvalidStateException as checked
 * exceptions, so callers must handle both. uploadData also surfaces IOException and
 * FileProcessingException raised while the stream is read.
 */
package com.zallero.requester.service.test;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.file.exception.FileProcessingException;
import com.zallero.requester.service.test.exception.InvalidParameterException;
import com.zallero.requester.service.test.exception.InvalidStateException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface ITestService {
    /**
     * Creates business process with existing task and template
     * 
     * @param task
     *            the task name
     * @param description
     *            the description
     * @param template
     *            the template name
     * @param businessProcessName
     *            the business process name
     * @return the business process name
     */
    String createBusinessProcessWithExistingTask(String task, String description, String template, String businessProcessName);

    /**
     * Retrieve ExternalDataStore instance by the business process name
     */
    ExternalDataStore getExternalDataStoreByName(String name);

    String getOptionsFromDataStore(Long bpId);

    /**
     * Takes nineteen positional arguments, many of them adjacent booleans, so argument order must
     * be matched exactly. displayPosition is a boxed Long, so the signature allows null for it.
     */
    Long addAnswer(String groupName, String text, String value, String imageUrl, String audioUrl, String mediaType, String publicId, boolean enabled, boolean alterProbability,
            boolean defaultAnswer, boolean free, String matchField, String matchOperation, String matchValues, Long displayPosition, boolean skip, boolean autoSelect,
            boolean shuffleOnDisplay, boolean randomSelection) throws InvalidParameterException, InvalidStateException;

    void deletePreference(String bp_id, String pref_name) throws InvalidParameterException;

    void deleteAllSelectedFilters(String template) throws InvalidParameterException;

    void uploadData(InputStream inputStream, String contentDisposition, String hint, String templateName)
            throws InvalidParameterException, InvalidStateException, IOException, FileProcessingException;

    Map<String, String> getWorkforceList();

    Map<String, String> getRuleList(String rule_name) throws InvalidParameterException;

    /**
     * Latitude, longitude and threshold are boxed types, so the signature allows null for each,
     * unlike the enabled and boost flags.
     */
    void configureGeolocation(String template, boolean enabled, boolean boost, Double latitude, Double longitude, Integer threshold, String countryCode, String defaultMessage)
            throws InvalidParameterException, InvalidStateException;

    /**
     * Declares no checked exceptions, unlike the answer, upload and geolocation methods, and
     * returns a Run rather than a name or id.
     */
    Run createTask(String title, String description, String hitLayoutName, int assignmentDuration, double price, String workforce, boolean createReport, int maxAssignments, boolean autoApprove,
            String keywords, String mturkGroupId, String businessProcess);
}
