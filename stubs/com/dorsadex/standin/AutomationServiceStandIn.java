// Stand-in for the WF-ML automation service (the outside service that trains and evaluates the
// hyper-models of the cognitive bots, at the setting automation.application.url). It serves the
// calls of AutomationMetaModelService and AutomationEvalService on this machine from the
// hyper-models kept in a local JSON file.
package com.dorsadex.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The file ({@code automation.standin.file}) is created empty at the first start and read on each
 * request; hyper-models are published by adding them to it, each with its versions and the least
 * number of training records (minDocs) and of new records (minDelta) a version needs. Stopped
 * evaluations are written back to the file.
 */
@Component
public class AutomationServiceStandIn extends LocalHttpStandIn {

	@Value("${automation.application.url:}")
	private String serviceUrl;

	@Value("${automation.standin.enabled:true}")
	private boolean enabled;

	@Value("${automation.standin.file:${java.io.tmpdir}/automation-standin.json}")
	private String file;

	static class Service {
		List<HyperModel> hyperModels = new ArrayList<>();
		List<String> stoppedExperimentGroups = new ArrayList<>();
	}

	static class HyperModel {
		String hyperModelName;
		String title;
		String description;
		List<Version> versions = new ArrayList<>();
	}

	static class Version {
		String hyperModelVersion;
		int minDocs;
		int minDelta;
	}

	@PostConstruct
	public void init() {
		if (!enabled || serviceUrl == null || serviceUrl.trim().isEmpty()) {
			return;
		}
		if (!new File(file).isFile()) {
			save(new Service());
		}
		start(serviceUrl.trim());
	}

	@PreDestroy
	public void destroy() {
		stop();
	}

	@Override
	protected synchronized Response handle(Request request) {
		List<String> path = request.segments;
		if (path.size() != 1) {
			return status(404);
		}
		Service service = load();
		String command = path.get(0);
		if ("GET".equals(request.method) && "listHyperModels".equals(command)) {
			return json(listHyperModels(service));
		}
		if ("GET".equals(request.method) && "isEvalAvailable".equals(command)) {
			return json(evalAvailability(hyperModel(service, request.query.get("name")),
					Integer.parseInt(request.query.get("docsNum")), Integer.parseInt(request.query.get("delta"))));
		}
		if ("GET".equals(request.method) && "hyperModelDetails".equals(command)) {
			return json(details(hyperModel(service, request.query.get("name")), request.query.get("version")));
		}
		if ("POST".equals(request.method) && "stopEval".equals(command)) {
			Map<?, ?> body = GSON.fromJson(request.body, Map.class);
			Object experimentGroup = body == null ? null : body.get("experimentGroupId");
			if (experimentGroup == null) {
				return status(400);
			}
			service.stoppedExperimentGroups.add(experimentGroup.toString());
			save(service);
			return status(200);
		}
		return status(404);
	}

	private static List<Map<String, String>> listHyperModels(Service service) {
		List<Map<String, String>> answer = new ArrayList<>();
		for (HyperModel model : service.hyperModels) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("hyperModelName", model.hyperModelName);
			item.put("title", model.title);
			item.put("description", model.description);
			answer.add(item);
		}
		return answer;
	}

	/** The latest version whose needs the record counts meet. */
	private static Map<String, Object> evalAvailability(HyperModel model, int docsNum, int delta) {
		Map<String, Object> answer = new LinkedHashMap<>();
		Version available = null;
		if (model != null) {
			for (Version version : model.versions) {
				if (version.minDocs <= docsNum && version.minDelta <= delta) {
					available = version;
				}
			}
		}
		answer.put("available", available != null);
		if (available != null) {
			answer.put("hyperModelVersion", available.hyperModelVersion);
		}
		return answer;
	}

	/** An empty answer for an unknown model or version. */
	private static Map<String, Object> details(HyperModel model, String versionName) {
		if (model != null) {
			for (Version version : model.versions) {
				if (version.hyperModelVersion.equals(versionName)) {
					Map<String, Object> mainHyperModel = new LinkedHashMap<>();
					mainHyperModel.put("name", model.hyperModelName);
					mainHyperModel.put("version", version.hyperModelVersion);
					mainHyperModel.put("minDocs", version.minDocs);
					mainHyperModel.put("minDelta", version.minDelta);
					return Collections.singletonMap("mainHyperModel", mainHyperModel);
				}
			}
		}
		return Collections.emptyMap();
	}

	private static HyperModel hyperModel(Service service, String name) {
		for (HyperModel model : service.hyperModels) {
			if (model.hyperModelName.equals(name)) {
				return model;
			}
		}
		return null;
	}

	private Service load() {
		return readJson(new File(file), Service.class);
	}

	private void save(Service service) {
		writeJson(new File(file), service);
	}
}
