/*
 * Sends each call to the AutoML service as JSON through one private exchange helper, building the
 * URI from the configured base URL. It reads reply bodies with its own plain Gson into the DTOs.
 * Configs go by PUT, recommendations by POST with the run as a query parameter, and hyper-models
 * by GET.
 */
package com.dorsadex.controltower.automl.api.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.dorsadex.controltower.automl.api.model.AutomlConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlHyperModelDTO;
import com.dorsadex.controltower.automl.api.model.AutomlUpdateConfigDTO;
import com.dorsadex.controltower.automl.api.service.IAutomlConfigService;
import com.dorsadex.controltower.automl.api.service.IAutomlHyperModelService;
import com.google.gson.Gson;

/**
 * REST client of the AutoML service: configurations under {@code /configs/{definitionUuid}},
 * recommendations under {@code /recommendations}, trained models under {@code /hypermodels}.
 * Failures of the service come out as the RestTemplate's runtime exceptions.
 */
@Service
public class AutomlServiceClient implements IAutomlConfigService, IAutomlHyperModelService {

	/**
	 * A plain Gson, so DTO field names are the JSON keys on the wire.
	 */
	private static final Gson GSON = new Gson();

	private final RestTemplate restTemplate = new RestTemplate();

	private final String serviceUrl;

	/**
	 * fromHttpUrl in every call requires this to be an http or https URL.
	 */
	public AutomlServiceClient(@Value("${automl.service.url}") String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	@Override
	public AutomlConfigDTO saveOrUpdate(AutomlUpdateConfigDTO updateConfig) {
		String uri = UriComponentsBuilder.fromHttpUrl(serviceUrl).pathSegment("configs", updateConfig.getDefinitionUuid())
				.build().encode().toUriString();
		// The whole request is the PUT body. An empty reply body reaches Gson as null, and the
		// result is then null.
		return GSON.fromJson(exchange(HttpMethod.PUT, uri, GSON.toJson(updateConfig)), AutomlConfigDTO.class);
	}

	@Override
	public void createRecommendation(String rootRunUuid) {
		String uri = UriComponentsBuilder.fromHttpUrl(serviceUrl).pathSegment("recommendations")
				.queryParam("rootRunUuid", rootRunUuid).build().encode().toUriString();
		// No body; the reply is ignored, so only a thrown exception signals failure.
		exchange(HttpMethod.POST, uri, null);
	}

	@Override
	public List<AutomlHyperModelDTO> getHyperModels() {
		String uri = UriComponentsBuilder.fromHttpUrl(serviceUrl).pathSegment("hypermodels").build().encode()
				.toUriString();
		AutomlHyperModelDTO[] hyperModels = GSON.fromJson(exchange(HttpMethod.GET, uri, null),
				AutomlHyperModelDTO[].class);
		// A missing body becomes an empty list. Arrays.asList is fixed-size, so callers cannot add
		// to or remove from the result.
		return hyperModels == null ? Collections.<AutomlHyperModelDTO>emptyList() : Arrays.asList(hyperModels);
	}

	private String exchange(HttpMethod method, String uri, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		// URI.create passes the already-encoded string as is; the String overload of exchange
		// would treat it as a template and encode it again.
		return restTemplate.exchange(java.net.URI.create(uri), method, new HttpEntity<>(body, headers), String.class)
				.getBody();
	}
}
