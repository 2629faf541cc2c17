// Stand-in for the worker-fitness application (the outside service that predicts, for the answers
// of a hit's assignments, how accurate each one is and whether it is an outlier). It serves the one
// call the application makes, getWorkerFitnessResult, at the address of the setting
// worker.fitness.application.url on this machine, and keeps nothing.
package com.dorsadex.standin;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.zallero.dorsadex.worker.fitness.OperationResult;
import com.zallero.dorsadex.worker.fitness.request.FieldAnswer;
import com.zallero.objective.model.worker.fitness.AceResult;
import com.zallero.objective.model.worker.fitness.AssignmentResult;
import com.zallero.objective.model.worker.fitness.FieldAnswerResult;
import com.zallero.objective.model.worker.fitness.OutlierDetectionResult;
import com.zallero.objective.model.worker.fitness.OutlierStatus;
import com.zallero.objective.model.worker.fitness.WorkerFitnessInfo;

/**
 * The predicted accuracy of an answer is the share of the hit's assignments that gave the same
 * answer for that field and data item; an answer no other worker gave is an outlier, one of a hit
 * with a single assignment is unknown. An answer below the AQL asks for one more assignment.
 */
@Component
public class WorkerFitnessStandIn extends LocalHttpStandIn {

	/** The part of the task data sent that the prediction reads. */
	private static final class Task {
		double aql;
		List<Answers> assignments;
	}

	private static final class Answers {
		String assignmentId;
		String workerId;
		List<FieldAnswer> fieldAnswers;
	}

	@Value("${worker.fitness.application.url}")
	private String serviceUrl;

	@Value("${worker.fitness.standin.enabled:true}")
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
	protected Response handle(Request request) {
		if (request.segments.size() == 1 && "getWorkerFitnessResult".equals(request.segments.get(0))
				&& "POST".equals(request.method)) {
			OperationResult result = new OperationResult();
			result.setResult(fitness(GSON.fromJson(request.body, Task.class)));
			return json(result);
		}
		return status(404);
	}

	private static WorkerFitnessInfo fitness(Task task) {
		List<Answers> assignments = task.assignments == null ? new ArrayList<>() : task.assignments;
		WorkerFitnessInfo info = new WorkerFitnessInfo();
		for (Answers assignment : assignments) {
			AssignmentResult assignmentResult = new AssignmentResult();
			assignmentResult.setAssignmentId(assignment.assignmentId);
			assignmentResult.setWorkerId(assignment.workerId);
			for (FieldAnswer answer : answers(assignment)) {
				int same = 0;
				for (Answers other : assignments) {
					for (FieldAnswer otherAnswer : answers(other)) {
						if (otherAnswer.getDataItemId() == answer.getDataItemId()
								&& otherAnswer.getCode().equals(answer.getCode())
								&& otherAnswer.getWorkerAnswer().equals(answer.getWorkerAnswer())) {
							same++;
						}
					}
				}
				AceResult ace = new AceResult();
				ace.setPredictedAccuracy((double) same / assignments.size());
				ace.setAdditionalAssignemnts(ace.getPredictedAccuracy() < task.aql ? 1 : 0);
				ace.setMessage(same + " of " + assignments.size() + " assignments gave this answer");
				OutlierDetectionResult outlier = new OutlierDetectionResult();
				outlier.setStatus(assignments.size() == 1 ? OutlierStatus.UNKNOWN
						: same == 1 ? OutlierStatus.OUTLIER : OutlierStatus.NORMAL);
				outlier.setMessage(outlier.getStatus() == OutlierStatus.OUTLIER ? "No other worker gave this answer" : null);
				FieldAnswerResult fieldResult = new FieldAnswerResult();
				fieldResult.setCode(answer.getCode());
				fieldResult.setDataItemId(answer.getDataItemId());
				fieldResult.setAceResult(ace);
				fieldResult.setOutlierDetectionResult(outlier);
				assignmentResult.getFieldAnswers().add(fieldResult);
			}
			info.getAssignments().add(assignmentResult);
		}
		return info;
	}

	private static List<FieldAnswer> answers(Answers assignment) {
		return assignment.fieldAnswers == null ? new ArrayList<>() : assignment.fieldAnswers;
	}
}
