// Stand-in for the AutoML service (the outside service that keeps the AutoML configurations of
// campaign definitions, trains models and recommends them). It serves the service's REST API at
// the address of the setting automl.service.url on this machine and keeps everything in memory.
package com.dorsadex.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.dorsadex.controltower.automl.api.model.AutomlConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlHyperModelDTO;
import com.dorsadex.controltower.automl.api.model.AutomlRecommendationDTO;
import com.dorsadex.controltower.automl.api.model.AutomlUpdateConfigDTO;

/**
 * The models it reports are those the saved configurations name; a recommendation request gives
 * each configuration without a recommendation one from the finished training run.
 */
@Component
public class AutomlServiceStandIn extends LocalHttpStandIn {

	private final Map<String, AutomlConfigDTO> configs = new LinkedHashMap<>();

	@Value("${automl.service.url}")
	private String serviceUrl;

	@Value("${automl.service.standin.enabled:true}")
	private boolean enabled;

	@PostConstruct
	public void init() {
		if (enabled) {
			start(serviceUrl);
		}
	}

	@PreDestroy
	public void shutdown() {
		stop();
	}

	@Override
	protected synchronized Response handle(Request request) {
		List<String> path = request.segments;
		if (path.size() == 2 && "configs".equals(path.get(0)) && "PUT".equals(request.method)) {
			return json(saveOrUpdate(path.get(1), GSON.fromJson(request.body, AutomlUpdateConfigDTO.class)));
		}
		if (path.size() == 1 && "recommendations".equals(path.get(0)) && "POST".equals(request.method)) {
			createRecommendations(request.query.get("rootRunUuid"));
			return status(200);
		}
		if (path.size() == 1 && "hypermodels".equals(path.get(0)) && "GET".equals(request.method)) {
			return json(hyperModels());
		}
		return status(404);
	}

	private AutomlConfigDTO saveOrUpdate(String definitionUuid, AutomlUpdateConfigDTO update) {
		AutomlConfigDTO config = configs.get(definitionUuid);
		if (config == null) {
			config = new AutomlConfigDTO();
			config.setDefinitionUuid(definitionUuid);
			configs.put(definitionUuid, config);
		}
		config.setUseCaseUuid(update.getUseCaseUuid());
		config.setModelCode(update.getModelCode());
		config.setModelVersion(update.getModelVersion());
		config.setTrainingConfig(update.getTrainingConfig());
		config.setRecommendation(update.getRecommendation());
		return config;
	}

	private void createRecommendations(String rootRunUuid) {
		for (AutomlConfigDTO config : configs.values()) {
			if (config.getRecommendation() == null) {
				AutomlRecommendationDTO recommendation = new AutomlRecommendationDTO();
				recommendation.setExperimentGroup(rootRunUuid);
				recommendation.setExperimentId(UUID.randomUUID().toString());
				recommendation.setAutomlDefinitionUuid(config.getDefinitionUuid());
				config.setRecommendation(recommendation);
			}
		}
	}

	private List<AutomlHyperModelDTO> hyperModels() {
		Map<String, AutomlHyperModelDTO> models = new LinkedHashMap<>();
		for (AutomlConfigDTO config : configs.values()) {
			if (config.getModelCode() == null) {
				continue;
			}
			AutomlHyperModelDTO model = models.get(config.getModelCode());
			if (model == null) {
				model = new AutomlHyperModelDTO();
				model.setName(config.getModelCode());
				models.put(config.getModelCode(), model);
			}
			if (config.getModelVersion() != null && !model.getVersions().contains(config.getModelVersion())) {
				model.getVersions().add(config.getModelVersion());
			}
		}
		return new ArrayList<>(models.values());
	}
}
