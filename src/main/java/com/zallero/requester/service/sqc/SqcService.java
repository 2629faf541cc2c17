/*
 * Talks over HTTP, through the injected RestTemplate, to a remote SQC application, posting every
 * call to the base URL from SQCProperties plus an endpoint path. The per-record methods and
 * getContinuousFailedCount send their arguments as a JSON body built by getJsonHttpEntity. The
 * batch methods send form parameters and unwrap the reply through parseSqcResponse, which turns an
 * ERROR status into SqcServiceException. No public method lets an exception escape: each one
 * catches it, logs it and returns a fixed fallback, so a caller cannot tell a remote failure from
 * a real answer.
 */
package com.zallero.requester.service.sqc;

import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_ADD_INSPECTION_RESULT;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_ADD_RESULT;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_ASSEMBLE_BATCH;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_GET_BATCH_STATUS;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_GET_CONTINUOUS_FAILED_COUNT;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_IS_INSPECTION_REQUIRED;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_IS_NEED_INSPECT;
import static com.zallero.requester.service.sqc.constant.SqcMappingConstant.MAPPING_RESET_DISCONTINUE;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_BATCH_UUID;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_EXECUTOR_TYPE;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_EXPIRATION_TIME;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_EXTEND_TIME;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_IDENTIFIER;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_NAME;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_NUM_OF_RECORDS;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_PRODUCTION_MODE;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_RESULT;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_SOURCE_ID;
import static com.zallero.requester.service.sqc.constant.SqcParameterConstant.PARAM_TARGET_QUALITY;

import com.zallero.requester.service.client.OperationResult;
import com.zallero.requester.service.sqc.exception.SqcServiceException;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.service.properties.SQCProperties;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation of the SQC external service
 */
@Service
public class SqcService implements ISqcService {

	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(SqcService.class);
	/**
	 * REJECTED batch status.
	 */
	private static final String BATCH_STATUS_REJECTED = "REJECTED";
	/**
	 * Spring rest template.
	 */
	private final RestTemplate restTemplate;
	/**
	 * SQC properties.
	 */
	private final SQCProperties sqcProperties;

	/**
	 * Instantiates a new Sqc service.
	 *
	 * @param restTemplate
	 *            the rest template
	 * @param sqcProperties
	 *            the SQC properties
	 */
	@Autowired
	public SqcService(final RestTemplate restTemplate,
			final SQCProperties sqcProperties) {
		this.restTemplate = restTemplate;
		this.sqcProperties = sqcProperties;
	}

	/**
	 * Posts the source, identifier, executor type, name and target quality as JSON, and reads the
	 * reply body directly as a Boolean rather than through the OperationResult envelope.
	 */
	@Override
	public boolean isNeedInspectNextResult(final String sourceId,
			final String identifier, final String executorType,
			final String name, final double targetQuality) {

		try {
			final Map<String, Object> parameters = Maps.newHashMapWithExpectedSize(5);

			parameters.put(PARAM_SOURCE_ID, sourceId);
			parameters.put(PARAM_IDENTIFIER, identifier);
			parameters.put(PARAM_EXECUTOR_TYPE, executorType);
			parameters.put(PARAM_NAME, name);
			parameters.put(PARAM_TARGET_QUALITY, targetQuality);

			final HttpEntity<String> requestEntity = getJsonHttpEntity(
					parameters);

			final Boolean result = getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_IS_NEED_INSPECT,
					requestEntity, Boolean.class);

			// A null body counts as true, so the record is inspected when the SQC application
			// gives no answer.
			return BooleanUtils.toBooleanDefaultIfNull(result, true);
		} catch (final Exception exc) {
			logger.error("Cannot evaluate whether to inspect next result", exc);

			// Any failure, such as a connection error or an unreadable reply, also yields true,
			// leaning toward inspecting rather than skipping.
			return true;
		}
	}

	/**
	 * Reports one per-record result together with the same identifying fields. The reply body is
	 * discarded and failures are only logged, so the caller never learns that a result was lost.
	 */
	@Override
	public void addInspectionResult(final String sourceId,
			final String identifier, final String executorType,
			final String name, final double verificationResult,
			final double targetQuality) {

		try {
			final Map<String, Object> parameters = Maps.newHashMapWithExpectedSize(5);

			parameters.put(PARAM_SOURCE_ID, sourceId);
			parameters.put(PARAM_IDENTIFIER, identifier);
			parameters.put(PARAM_EXECUTOR_TYPE, executorType);
			parameters.put(PARAM_NAME, name);
			parameters.put(PARAM_RESULT, verificationResult);
			parameters.put(PARAM_TARGET_QUALITY, targetQuality);

			final HttpEntity<String> requestEntity = getJsonHttpEntity(
					parameters);

			getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_ADD_RESULT,
					requestEntity, void.class);
		} catch (final Exception exc) {
			logger.error("Cannot add inspection result", exc);
		}
	}

	/**
	 * Sends all batch settings as JSON and returns the result field of the OperationResult
	 * envelope, cast to Map; the keys of that map come from the SQC application.
	 */
	@Override
	public Map assembleBatch(final String sourceId, final String identifier,
			final String executorType, final String name,
			final double targetQuality, final int numOfRecords,
			final long extendTime, final long expirationTime,
			final boolean productionMode) {

		try {
			final Map<String, Object> parameters = Maps.newHashMapWithExpectedSize(8);

			parameters.put(PARAM_SOURCE_ID, sourceId);
			parameters.put(PARAM_IDENTIFIER, identifier);
			parameters.put(PARAM_EXECUTOR_TYPE, executorType);
			parameters.put(PARAM_NAME, name);
			parameters.put(PARAM_TARGET_QUALITY, targetQuality);
			parameters.put(PARAM_NUM_OF_RECORDS, numOfRecords);
			parameters.put(PARAM_EXTEND_TIME, extendTime);
			parameters.put(PARAM_EXPIRATION_TIME, expirationTime);
			parameters.put(PARAM_PRODUCTION_MODE, productionMode);

			final HttpEntity<String> requestEntity = getJsonHttpEntity(
					parameters);

			final String json = getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_ASSEMBLE_BATCH,
					requestEntity, String.class);

			return parseSqcResponse(json, Map.class);
		} catch (final Exception exc) {
			logger.error("Cannot assemble batch", exc);
			// Any failure, an ERROR status included, gives an immutable empty map, so callers can
			// spot a failed batch creation with isEmpty.
			return Collections.emptyMap();
		}
	}

	/**
	 * Uses form parameters instead of JSON, sending the batch UUID and the result as text; for
	 * example, 1.0 is sent as "1.0".
	 */
	@Override
	public Map addInspectionResult(final String batchUuid,
			final double inspectionResult) {

		try {
			final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(2);

			parameters.add(PARAM_RESULT, String.valueOf(inspectionResult));
			parameters.add(PARAM_BATCH_UUID, batchUuid);

			final String json = getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_ADD_INSPECTION_RESULT,
					parameters, String.class);

			return parseSqcResponse(json, Map.class);
		} catch (final Exception exc) {
			logger.error("Cannot add inspection result", exc);
			return Collections.emptyMap();
		}
	}

	@Override
	public boolean isInspectionRequired(final String batchUuid) {

		try {
			final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(1);

			parameters.add(PARAM_BATCH_UUID, batchUuid);

			final String json = getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_IS_INSPECTION_REQUIRED,
					parameters, String.class);

			// A null result field in a successful reply is treated as true, the same value the
			// catch block returns on failure.
			return BooleanUtils.toBooleanDefaultIfNull(
					parseSqcResponse(json, Boolean.class), true);
		} catch (final Exception exc) {
			logger.error("Cannot evaluate whether to inspect next result", exc);
			return true;
		}
	}

	@Override
	public String getBatchStatus(final String batchUuid) {

		try {
			final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(1);

			parameters.add(PARAM_BATCH_UUID, batchUuid);

			final String json = getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_GET_BATCH_STATUS,
					parameters, String.class);

			return parseSqcResponse(json, String.class);
		} catch (final Exception exc) {
			logger.error("Cannot get batch status", exc);
			// An unreachable SQC application or an ERROR reply yields the rejected status instead
			// of an exception.
			return BATCH_STATUS_REJECTED;
		}
	}

	/**
	 * Posts the map itself rather than a prebuilt JSON entity, so RestTemplate chooses the
	 * converter for the body; the executor id travels under the identifier key.
	 */
	@Override
	public void resetDiscontinue(final String sourceId,
			final String executorId, final boolean productionMode) {

		try {
			final Map<String, Object> parameters = Maps.newHashMapWithExpectedSize(3);

			parameters.put(PARAM_SOURCE_ID, sourceId);
			parameters.put(PARAM_IDENTIFIER, executorId);
			parameters.put(PARAM_PRODUCTION_MODE, productionMode);

			getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_RESET_DISCONTINUE,
					parameters, void.class);
		} catch (final Exception exc) {
			logger.error("Error during SQC mode discontinue reset", exc);
		}
	}

	@Override
	public int getContinuousFailedCount(final String sourceId,
			final String identifier) {

		try {
			final Map<String, Object> parameters = Maps.newHashMapWithExpectedSize(8);

			parameters.put(PARAM_SOURCE_ID, sourceId);
			parameters.put(PARAM_IDENTIFIER, identifier);

			final HttpEntity<String> requestEntity = getJsonHttpEntity(
					parameters);

			// The Integer is unboxed on return inside the try, so a null body throws
			// NullPointerException and ends in the 0 fallback.
			return getRestTemplate().postForObject(
					sqcProperties.getSqcUrl() + MAPPING_GET_CONTINUOUS_FAILED_COUNT,
					requestEntity, Integer.class);
		} catch (final Exception exc) {
			logger.error("Cannot get continuous failed count", exc);
			// A return of zero after a failure looks the same as a source with no consecutive
			// failures.
			return 0;
		}
	}

	/**
	 * Gets rest template.
	 *
	 * @return {@link RestTemplate}
	 */
	private RestTemplate getRestTemplate() {
		return restTemplate;
	}

	/**
	 * Gets http entity.
	 *
	 * @param parameters
	 *            the parameters
	 * @return {@link HttpEntity}
	 */
	private HttpEntity<String> getJsonHttpEntity(
			final Map<String, Object> parameters) {

		// Serializes the map with the shared Gson instance and marks the body as application/json;
		// for example, sourceId=s1 and identifier=e1 become a JSON object with those two keys.
		final HttpHeaders requestHeaders = new HttpHeaders();

		requestHeaders.setContentType(MediaType.APPLICATION_JSON);

		final String json = GsonUtils.GSON.toJson(parameters);

		return new HttpEntity<>(json, requestHeaders);
	}

	/**
	 * Parses SQC response.
	 *
	 * @param <T>
	 * 	type
	 * @param json
	 *      JSON to be parsed
	 * @param type
	 *      type of resulting object
	 * @return object of defined type (if operation has succeeded)
	 * @throws SqcServiceException
	 * 	if SQC response is error
	 */
	private <T> T parseSqcResponse(final String json,
			final Class<T> type) throws SqcServiceException {

		// Every batch reply is parsed as an OperationResult envelope that carries a status, an
		// error message and a result.
		final OperationResult operationResult = GsonUtils.GSON.fromJson(json,
				new TypeToken<OperationResult>() {
				}.getType());

		// Only the exact string ERROR counts as failure; any other status, null included, falls
		// through to the cast.
		if ("ERROR".equals(operationResult.getStatus())) {
			throw new SqcServiceException(operationResult.getErrorMessage());
		}

		// type.cast returns null for a null result and throws ClassCastException for a result of
		// another type; either exception reaches the calling public method's catch block.
		return type.cast(operationResult.getResult());
	}
}
