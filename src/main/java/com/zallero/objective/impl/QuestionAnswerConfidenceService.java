/*
 * Estimates a confidence for each answer item of the checked items of a hit question, from the
 * workers who gave that answer and their confidences for the item's answer code, then writes the
 * items back into the question's JSON answers. Worker confidences come from the rule context's
 * table, keyed by answer code and then worker id, or else are loaded through the worker service
 * for the active assignments' workers. fillAnswerItemWorkers must run first, because estimation
 * reads the worker ids it sets on each answer item. Single-value items are scored against an index
 * of all given values, and multi-value options against a selected-versus-skipped index.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.IQuestionAnswerConfidenceService;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.stats.answer.MajorityAnswerConfidenceEstimator;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuestionAnswerConfidenceService implements IQuestionAnswerConfidenceService {
	private static final Logger logger = LoggerFactory.getLogger(QuestionAnswerConfidenceService.class);

	@Autowired
	private MajorityAnswerConfidenceEstimator answerConfidenceEstimator;
	@Autowired
	private IWorkerService workerService;

	@Override
	public void updateQuestionConfidence(final AwsHitQuestion hitQuestion, final RuleContext ruleContext,
			final Set<AwsHitAssignment> activeAssignments) {
		// With no assignments there are no workers to score, and this return also means the
		// fallback lookup always has a first assignment to take the use case id from.
		if (activeAssignments.isEmpty()) {
			return;
		}

		// fall back to stored worker confidences when the rule context has none
		Map<String, Map<String, Double>> workerConfidences = ruleContext.getWorkerConfidencesTable().columnMap();
		if (workerConfidences == null || workerConfidences.isEmpty()) {
			workerConfidences = getWorkerConfidenceByAnswerCode(activeAssignments);
		}

		// This must run before the loop, because the estimators read each answer item's worker
		// ids, which this call recomputes from the active assignments.
		fillAnswerItemWorkers(hitQuestion, activeAssignments, ruleContext);
		// Make accuracy assessment for each question item that requires to be checked
		for (AwsHitQuestionItem questionItem : hitQuestion.getQuestionItems()) {
			if (!questionItem.isToCheckAnswer()) {
				continue;
			}
			String inputName = questionItem.getFormInputName();
			// This picks the estimator path: a multi-value answer holds several selected options
			// in one delimited value.
			boolean multiValue = AnswersUtil.isMultiValueAnswer(inputName, ruleContext.getQuestion());

			// confidences are kept per answer code, not per input name
			String answerCode = AnswerUtils.extractAnswerCode(inputName);
			// no confidences recorded for this answer code: item is left unchanged
			Map<String, Double> workerConfidence = workerConfidences.get(answerCode);
			if (workerConfidence == null) {
				continue;
			}
			if (multiValue) {
				estimateAnswerConfidenceForMultiValueAnswer(workerConfidence, questionItem);
			} else {
				estimateAnswerConfidenceForSingleValueAnswer(workerConfidence, questionItem);
			}
		}
		hitQuestion.updateJsonAnswersFromItems();
		logger.debug("Updated estimated confidence for hit question #{}", hitQuestion.getId());
	}

	/**
	 * Estimates the confidence of each selected option of a multi-value answer.
	 * Workers of the question that did not select an option count as answering
	 * a fake non-selected option.
	 *
	 * @param workerConfidences
	 * @param questionItem
	 */
	private void estimateAnswerConfidenceForMultiValueAnswer(final Map<String, Double> workerConfidences,
			AwsHitQuestionItem questionItem) {
		// This collects the union of workers across all options of the item, meaning every worker
		// who picked at least one option, so that the workers who skipped a given option can be
		// derived.
		Set<String> questionWorkerIds = new HashSet<>();
		for (AwsHitQuestionAnswerItem anotherAnswerItem : questionItem.getAnswerItems()) {
			questionWorkerIds.addAll(anotherAnswerItem.getWorkerNativeIds());
		}

		for (AwsHitQuestionAnswerItem anotherAnswerItem : questionItem.getAnswerItems()) {
			// workerConfidences are mapped to nativeIds
			mergeWorkerConfidence(workerConfidences, anotherAnswerItem);

			// Example: if workers A, B and C answered the item and only A chose this option, the
			// index holds SELECTED_OPTION -> {A} and FAKE_NON_OPTION_FOR_MULTI_ANSWERS -> {B, C}.
			Multimap<String, String> answerWorkersIndex = getAnswerIndexForMultiValueAnswerOption(questionWorkerIds,
					anotherAnswerItem);
			// The same estimator as for single values is used, with this option's own workers
			// marking the answer being rated.
			double answerConfidence = answerConfidenceEstimator.estimateFreeTextAnswerConfidence(answerWorkersIndex,
					workerConfidences, anotherAnswerItem.getWorkerNativeIds());
			anotherAnswerItem.setEstimatedConfidence(answerConfidence);
		}
	}

	/**
	 * For each checked item, this replaces every answer item's worker ids with the workers whose
	 * answers match the item's value, and copies the rule context's confidences for that answer
	 * code into the item's worker accuracies. It reads only the rule context table, not the
	 * fallback lookup.
	 */
	private void fillAnswerItemWorkers(AwsHitQuestion hitQuestion, Set<AwsHitAssignment> activeAssignments,
			RuleContext ruleContext) {
		final Map<String, Map<String, Double>> confidences = ruleContext.getWorkerConfidencesTable().columnMap();
		List<AwsHitQuestionAnswerItem> answerItems;
		for (AwsHitQuestionItem questionItem : hitQuestion.getQuestionItems()) {
			if (!questionItem.isToCheckAnswer()) {
				continue;
			}

			answerItems = questionItem.getAnswerItems();
			String inputName = questionItem.getFormInputName();
			String answerCode = AnswerUtils.extractAnswerCode(inputName);
			for (AwsHitQuestionAnswerItem answerItem : answerItems) {
				Set<String> sameAnswerWorkers = extractSameAnswerWorkerIds(activeAssignments, inputName, answerItem,
						ruleContext);
				// A null map for an answer code with no confidences is ignored by
				// mergeWorkerConfidence, which leaves the item's accuracies as they were.
				mergeWorkerConfidence(confidences.get(answerCode), answerItem);
				answerItem.setWorkerNativeIds(sameAnswerWorkers);
			}
		}
	}

	/**
	 * Builds an index of workers who selected the option and of the other
	 * question workers who skipped it.
	 *
	 * @param questionWorkerIds all workers who answered the question item
	 * @param answerItem
	 * @return selected and skipped worker ids keyed by a marker value
	 */
	private Multimap<String, String> getAnswerIndexForMultiValueAnswerOption(Set<String> questionWorkerIds,
			AwsHitQuestionAnswerItem answerItem) {
		Multimap<String, String> answerWorkersIndex = HashMultimap.create();
		answerWorkersIndex.putAll("SELECTED_OPTION", answerItem.getWorkerNativeIds());

		// These are the workers who answered some option of the item but not this one.
		Set<String> workersSkippedOption = Sets.difference(questionWorkerIds, answerItem.getWorkerNativeIds());
		answerWorkersIndex.putAll("FAKE_NON_OPTION_FOR_MULTI_ANSWERS", workersSkippedOption);
		return answerWorkersIndex;
	}

	/**
	 * Confidences are loaded only for the workers of the active assignments and the answer codes
	 * those assignments must have checked, within the use case of the run's question.
	 */
	private Map<String, Map<String, Double>> getWorkerConfidenceByAnswerCode(Set<AwsHitAssignment> activeAssignments) {
		Long useCaseId = extractUseCaseIdFromAssignment(activeAssignments);
		Set<String> checkableAnswerCodes = extractCheckableAnswerCodes(activeAssignments);
		// The set is sized for one id per assignment; a worker with several assignments collapses
		// to one entry.
		Set<String> answeredWorkerIds = Sets.newHashSetWithExpectedSize(activeAssignments.size());
		for (Iterator<AwsHitAssignment> iterator = activeAssignments.iterator(); iterator.hasNext();) {
			AwsHitAssignment assignment = iterator.next();
			answeredWorkerIds.add(assignment.getWorkerNativeId());
		}
		Table<String, String, Double> workerAccuracies = workerService.getWorkerConfidences(useCaseId, answeredWorkerIds,
				checkableAnswerCodes);

		Map<String, Map<String, Double>> workerConfidences = workerAccuracies.columnMap();
		return workerConfidences;
	}

	/**
	 * Workers are grouped by the answer value they gave. Example: items "yes" {A, B} and "no" {C}
	 * give yes -> {A, B}, no -> {C}; two items with the same value merge under one key.
	 */
	private Multimap<String, String> createSingleValueAnswerIndex(AwsHitQuestionItem questionItem) {
		Multimap<String, String> answerWorkersIndex = HashMultimap.create();
		for (AwsHitQuestionAnswerItem answerItem : questionItem.getAnswerItems()) {
			answerWorkersIndex.putAll(answerItem.getFormInputValue(), answerItem.getWorkerNativeIds());
		}
		return answerWorkersIndex;
	}

	private void estimateAnswerConfidenceForSingleValueAnswer(final Map<String, Double> workerConfidences,
			AwsHitQuestionItem questionItem) {
		Multimap<String, String> answerWorkersIndex = createSingleValueAnswerIndex(questionItem);
		for (AwsHitQuestionAnswerItem answerItem : questionItem.getAnswerItems()) {
			// Each answer item is rated against the whole index, with its own workers marking
			// which value is being rated.
			double answerConfidence = answerConfidenceEstimator.estimateFreeTextAnswerConfidence(answerWorkersIndex,
					workerConfidences, answerItem.getWorkerNativeIds());
			// workerConfidences are mapped to nativeIds
			mergeWorkerConfidence(workerConfidences, answerItem);
			answerItem.setEstimatedConfidence(answerConfidence);
		}

	}

	/**
	 * Input names are reduced to answer codes, so several inputs that share a code yield one
	 * entry.
	 */
	private Set<String> extractCheckableAnswerCodes(Set<AwsHitAssignment> assignments) {
		Set<String> checkableAnswerCodes = new HashSet<String>();
		for (AwsHitAssignment assignment : assignments) {
			List<AwsHitAssignmentAnswer> checkableAnswers = assignment.getAnswersToCheck();
			for (AwsHitAssignmentAnswer answer : checkableAnswers) {
				String answerCode = AnswerUtils.extractAnswerCode(answer.getFormInputName());
				checkableAnswerCodes.add(answerCode);
			}
		}

		return checkableAnswerCodes;
	}

	/**
	 * The use case is read from the first assignment only, through its hit, run, question and work
	 * setting; the caller's early return on empty input makes sure there is a first assignment.
	 */
	private Long extractUseCaseIdFromAssignment(Set<AwsHitAssignment> activeAssignments) {
		AwsHitAssignment assignment = Iterables.getFirst(activeAssignments, null);
		Run run = assignment.getAwsHit().getRun();
		Long useCaseId = run.getQuestion().getWorkSetting().getId();
		return useCaseId;
	}

	private Set<String> extractSameAnswerWorkerIds(final Set<AwsHitAssignment> activeAssignments,
			final String inputName, final AwsHitQuestionAnswerItem answerItem, final RuleContext ruleContext) {
		// The comparator is chosen per input name, and a result of zero counts as the same answer.
		final IAnswerComparator answerComparator = ruleContext.getAnswerComparator(inputName);
		Set<String> sameAnswerWorkers = new HashSet<>();
		final String answerValue = answerItem.getFormInputValue();
		for (AwsHitAssignment assignment : activeAssignments) {
			String workerNativeId = assignment.getWorkerNativeId();
			List<AwsHitAssignmentAnswer> checkableAnswers = assignment.getAnswersToCheck();
			for (AwsHitAssignmentAnswer answer : checkableAnswers) {
				if (!inputName.equals(answer.getFormInputName())) {
					continue;
				}
				Iterable<String> values = extractAnswerValues(ruleContext, answer);
				// Example: a multi-value answer "a|b" is split into "a" and "b"; against an item
				// value "b", the second part matches and the worker is added. The worker is stored
				// once even when several of its parts match.
				for (String string : values) {
					if (answerComparator.compare(inputName, string, answerValue) == 0) {
						sameAnswerWorkers.add(workerNativeId);
					}
				}
			}
		}
		return sameAnswerWorkers;
	}

	/**
	 * This copies entries into the item's own accuracy map, overwriting values for worker ids
	 * already present; a null source map changes nothing.
	 */
	private void mergeWorkerConfidence(final Map<String, Double> estimatedConfidences,
			AwsHitQuestionAnswerItem answerItem) {
		final Map<String, Double> currentConfidences = answerItem.getWorkerAccuracies();
		if (estimatedConfidences != null) {
			for (final Map.Entry<String, Double> entry : estimatedConfidences.entrySet()) {
				currentConfidences.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private Iterable<String> extractAnswerValues(final RuleContext ruleContext, final AwsHitAssignmentAnswer answer) {
		// The delimiter is fetched for every answer but used only on the multi-value path.
		String separator = AnswersUtil.getMultivalueAnswerDelimeter(answer.getFormInputName(), ruleContext);
		boolean multiValue = AnswersUtil.isMultiValueAnswer(answer.getFormInputName(), ruleContext.getQuestion());
		Iterable<String> values;
		if (multiValue) {
			values = Splitter.on(separator).split(answer.getFormInputValue());
		} else {
			values = Collections.singletonList(answer.getFormInputValue());
		}
		return values;
	}

}
