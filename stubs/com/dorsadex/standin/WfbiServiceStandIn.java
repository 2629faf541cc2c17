// Stand-in for the WFBI analytics service (the outside BI service over the evaluation results of
// the automation experiments, whose tableau service TableauService calls at the setting wfbi.url
// followed by /tableau). It serves those calls on this machine from the experiment groups kept in
// a local JSON file.
package com.dorsadex.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The file ({@code wfbi.standin.file}) is created empty at the first start and read on each
 * request. Each experiment group holds its experiments and its executions ("yyyy-MM-dd HH:mm:ss");
 * each experiment holds the precision-recall points of its model groups (the answer fields a group
 * of the model tags), one point per probability threshold. Uploading the evaluation results of a
 * group records an execution of it.
 */
@Component
public class WfbiServiceStandIn extends LocalHttpStandIn {

	private static final String TABLEAU_SERVICE = "/tableau";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Value("${wfbi.url:}")
	private String wfbiUrl;

	@Value("${wfbi.standin.enabled:true}")
	private boolean enabled;

	@Value("${wfbi.standin.file:${java.io.tmpdir}/wfbi-standin.json}")
	private String file;

	static class Service {
		List<ExperimentGroup> experimentGroups = new ArrayList<>();
	}

	static class ExperimentGroup {
		String id;
		String name;
		List<Experiment> experiments = new ArrayList<>();
		List<String> executions = new ArrayList<>();
	}

	static class Experiment {
		String name;
		List<ModelGroup> modelGroups = new ArrayList<>();
	}

	static class ModelGroup {
		String fields;
		List<Point> points = new ArrayList<>();
	}

	static class Point {
		double threshold;
		double precision;
		double recall;
	}

	@PostConstruct
	public void init() {
		if (!enabled || wfbiUrl == null || wfbiUrl.trim().isEmpty()) {
			return;
		}
		if (!new File(file).isFile()) {
			save(new Service());
		}
		start(wfbiUrl.trim() + TABLEAU_SERVICE);
	}

	@PreDestroy
	public void destroy() {
		stop();
	}

	@Override
	protected synchronized Response handle(Request request) {
		String command = String.join("/", request.segments);
		Map<String, String> query = request.query;
		Service service = load();
		if ("GET".equals(request.method)) {
			switch (command) {
				case "data":
					return json(configuration(experiment(service, query), Double.parseDouble(query.get("precision"))));
				case "point":
					return json(crossPoint(experiment(service, query)));
				case "points":
					return json(pointsFrom(experiment(service, query), Double.parseDouble(query.get("target_precision"))));
				case "new-curve/check":
					return json(hasCurve(experiment(service, query)));
				case "execution-history":
					return json(executions(group(service, query.get("experiment_group"))));
				case "experiments":
					return json(groupsByFragment(service, query.get("fragment")));
				default:
					return status(404);
			}
		}
		if ("POST".equals(request.method) && "experiment/compare".equals(command)) {
			return json(compare(service, GSON.fromJson(request.body, CompareRequest.class)));
		}
		if ("POST".equals(request.method) && "uploadEvalResults".equals(command)) {
			String groupId = formValue(request.body, "experimentGroupId");
			ExperimentGroup group = group(service, groupId);
			if (group == null) {
				group = new ExperimentGroup();
				group.id = groupId;
				group.name = groupId;
				service.experimentGroups.add(group);
			}
			group.executions.add(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
			save(service);
			return status(200);
		}
		return status(404);
	}

	static class CompareRequest {
		GroupPart experiment_group1;
		GroupPart experiment_group2;
		Double target_precision;
		Boolean is_automation_applied;
	}

	static class GroupPart {
		String name;
		List<String> experiments;
	}

	/** Per model group, the least threshold whose precision reaches the target precision. */
	private static Map<String, Object> configuration(Experiment experiment, double targetPrecision) {
		if (experiment == null) {
			return null;
		}
		List<Map<String, Object>> modelGroups = new ArrayList<>();
		for (ModelGroup group : experiment.modelGroups) {
			Double minThreshold = null;
			for (Point point : group.points) {
				if (point.precision >= targetPrecision && (minThreshold == null || point.threshold < minThreshold)) {
					minThreshold = point.threshold;
				}
			}
			if (minThreshold != null) {
				Map<String, Object> modelGroup = new LinkedHashMap<>();
				modelGroup.put("fields", group.fields);
				modelGroup.put("averageProbabilityMin", minThreshold);
				modelGroups.add(modelGroup);
			}
		}
		return Collections.singletonMap("modelGroups", modelGroups);
	}

	/** The point of the experiment where precision and recall are closest. */
	private static Map<String, Object> crossPoint(Experiment experiment) {
		Point cross = null;
		for (Point point : allPoints(experiment)) {
			if (cross == null || Math.abs(point.precision - point.recall) < Math.abs(cross.precision - cross.recall)) {
				cross = point;
			}
		}
		return cross == null ? null : pointJson(cross);
	}

	private static List<Map<String, Object>> pointsFrom(Experiment experiment, double targetPrecision) {
		List<Map<String, Object>> answer = new ArrayList<>();
		for (Point point : allPoints(experiment)) {
			if (point.precision >= targetPrecision) {
				answer.add(pointJson(point));
			}
		}
		return answer;
	}

	private static boolean hasCurve(Experiment experiment) {
		return !allPoints(experiment).isEmpty();
	}

	private static List<Map<String, Object>> executions(ExperimentGroup group) {
		List<Map<String, Object>> answer = new ArrayList<>();
		if (group != null) {
			for (String date : group.executions) {
				answer.add(Collections.singletonMap("date", date));
			}
		}
		return answer;
	}

	/** Groups whose id or name holds the fragment, ignoring case: id to name. */
	private static Map<String, String> groupsByFragment(Service service, String fragment) {
		Map<String, String> answer = new LinkedHashMap<>();
		String wanted = fragment == null ? "" : fragment.toLowerCase();
		for (ExperimentGroup group : service.experimentGroups) {
			if (group.id.toLowerCase().contains(wanted) || (group.name != null && group.name.toLowerCase().contains(wanted))) {
				answer.put(group.id, group.name);
			}
		}
		return answer;
	}

	/**
	 * APPLY when the first (new) experiment reaches a higher recall at the target precision than the
	 * second, SKIP otherwise, ERROR when either experiment is unknown.
	 */
	private static Map<String, String> compare(Service service, CompareRequest request) {
		Map<String, String> answer = new LinkedHashMap<>();
		Experiment first = experiment(service, request.experiment_group1);
		Experiment second = experiment(service, request.experiment_group2);
		if (first == null || second == null || request.target_precision == null) {
			answer.put("result", "ERROR");
			answer.put("message", "Unknown experiment");
			return answer;
		}
		double firstRecall = recallAt(first, request.target_precision);
		double secondRecall = recallAt(second, request.target_precision);
		answer.put("result", firstRecall > secondRecall ? "APPLY" : "SKIP");
		return answer;
	}

	private static double recallAt(Experiment experiment, double targetPrecision) {
		double recall = 0;
		for (Point point : allPoints(experiment)) {
			if (point.precision >= targetPrecision) {
				recall = Math.max(recall, point.recall);
			}
		}
		return recall;
	}

	private static List<Point> allPoints(Experiment experiment) {
		List<Point> points = new ArrayList<>();
		if (experiment != null) {
			for (ModelGroup group : experiment.modelGroups) {
				points.addAll(group.points);
			}
		}
		return points;
	}

	private static Map<String, Object> pointJson(Point point) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("precision", point.precision);
		answer.put("recall", point.recall);
		answer.put("threshold", point.threshold);
		return answer;
	}

	private static Experiment experiment(Service service, Map<String, String> query) {
		return experiment(group(service, query.get("experiment_group")), query.get("experiment_name"));
	}

	private static Experiment experiment(Service service, GroupPart part) {
		if (part == null || part.experiments == null || part.experiments.isEmpty()) {
			return null;
		}
		return experiment(group(service, part.name), part.experiments.get(0));
	}

	private static Experiment experiment(ExperimentGroup group, String name) {
		if (group != null) {
			for (Experiment experiment : group.experiments) {
				if (experiment.name.equals(name)) {
					return experiment;
				}
			}
		}
		return null;
	}

	private static ExperimentGroup group(Service service, String id) {
		for (ExperimentGroup group : service.experimentGroups) {
			if (group.id.equals(id)) {
				return group;
			}
		}
		return null;
	}

	private static String formValue(String body, String name) {
		try {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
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
