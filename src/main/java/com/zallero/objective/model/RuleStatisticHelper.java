/*
 * Counts workers' answers per form input and value, and uses those counts to pick majority values,
 * count matching assignments and grade gold answers. Answers are indexed by input name and atomic
 * value. Multivalue answers are split by their delimiter, equal atoms are merged by the field's
 * comparator, and each worker is credited once per value. calculateStatisticMap can then add the
 * rule context's previous answers. Majority methods scale each count by a coefficient and compare
 * it with a threshold built from the MAJORITY_TYPE and MAJORITY_VALUE properties.
 * countAssignmentWithAnswers also writes correctness and conditional data onto gold answers while
 * it counts.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.model.RuleContext.MajorityType;
import com.zallero.objective.model.comparator.ConditionalMultivalueComparator;
import com.zallero.objective.model.comparator.CorrelatedMultivalueComparator;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleStatisticHelper {
	
	/**
	 * With no MAJORITY_TYPE set, the threshold becomes the highest count for the field and the
	 * type becomes COUNT with coefficient 1, so every value tied at the top wins. For example,
	 * counts {a:3, b:3, c:1} give threshold 3 and the result {a, b}.
	 */
	public static Set<String> findMajorityForInputField(final List<AwsHitAssignmentAnswer> answers, final String formInputFieldName, final RuleContext rc) {
		Map<String, Map<String, Integer>> answerStatistics = calculateStatisticMap(answers, formInputFieldName, rc, true);
		// Starting at 1 keeps the threshold from falling below one vote, even when the field has
		// no counts.
		double threshold = 1;
		RuleContext.MajorityType majorityType = (RuleContext.MajorityType) rc.getProperties().get("MAJORITY_TYPE");
		if (majorityType == null) {
			majorityType = RuleContext.MajorityType.COUNT;
			// If no Majority rule set - find max repeats count
			Map<String, Integer> fieldAnswerStatistics = answerStatistics.get(formInputFieldName);
			if (fieldAnswerStatistics != null) {
				for (Integer valueCount : fieldAnswerStatistics.values()) {
					if (threshold < valueCount) {
						threshold = valueCount;
					}
				}
			}
		} else {
			threshold = getMajorityThreshold(rc, majorityType);
		}
		int answerCount = answers.size();
		// answerCount is the number of answer records, which only matters for PERCENTAGE; COUNT
		// always gets coefficient 1.
		double assignmentCoefficient = calculateAssignmentCoefficient(answerCount, rc, majorityType);
		Map<String, Set<String>> majorityValues = findMajorityForAnswers(answerStatistics, rc, threshold, majorityType,
				assignmentCoefficient, rc.getAssignmentSize());
		// The value is null when the field reached no majority, which yields an empty set;
		// otherwise the values are returned in TreeSet order.
		Set<String> result = majorityValues.get(formInputFieldName);
		if (result != null) {
			// return the values sorted
			return new TreeSet<>(result);
		} else {
			return new HashSet<>();
		}
	}

	/**
	 * finds unique workers answers for each field with their counts:
	 * "inputName"="inputValue1": 1, "inputName"="inputValue2": 2
	 */
	public static Map<String, Map<String, Integer>> calculateAnswerFrequenciesByInputName(
			Collection<AwsHitAssignmentAnswer> answers, String formInputFieldName, RuleContext rc) {

		Map<String, Map<String, Integer>> res = Maps.newLinkedHashMap();
		// index answers by formInputName and then by it's value
		Map<String, Multimap<String, AwsHitAssignmentAnswer>> index = indexAnswersByInputNameAndValue(answers,
				formInputFieldName, rc);
		for (Entry<String, Multimap<String, AwsHitAssignmentAnswer>> entry : index.entrySet()) {
			String formInput = entry.getKey();
			Multimap<String, AwsHitAssignmentAnswer> value = entry.getValue();
			//create map [formName="value", count]
			Map<String, Integer> transformedValue = Maps.newLinkedHashMap();
			for (String answer : value.keySet()) {
				// HashMultimap keeps each answer at most once per value, so this size is the
				// number of distinct answers credited to the value.
				int size = value.get(answer).size();
				transformedValue.put(answer, size);
			}
			res.put(formInput, transformedValue);
		}

		return res;
	}

	/**
	 * Indexes answers by form input name and then by atomic value, splitting
	 * multivalue answers by their configured delimiter.
	 */
	private static Map<String, Multimap<String, AwsHitAssignmentAnswer>> indexAnswersByInputNameAndValue(
			Iterable<AwsHitAssignmentAnswer> answers, final String formInputFieldName, RuleContext rc) {
		// Maps worker native id to input name to the value keys already credited. It stops one
		// worker from counting twice for the same value across several answers or repeated atoms.
		Map<String, Map<String, Set<String>>> dubl = new HashMap<>();
		Map<String, Multimap<String, AwsHitAssignmentAnswer>> result = Maps.newHashMap();
		for (AwsHitAssignmentAnswer answer : answers) {
			// Only answers flagged for checking take part in the statistics.
			if (!answer.isToCheckAnswer()) {
				continue;
			}
			String answerFormInputName = answer.getFormInputName();
			// skip in case filter contains not null value and current name
			// differs
			if (formInputFieldName != null && !answerFormInputName.equals(formInputFieldName)) {
				continue;
			}

			String value = answer.getFormInputValue();
			// Answers with a null value are skipped, so a field whose values are all null does not
			// appear in the result.
			if (value != null) {
				Multimap<String, AwsHitAssignmentAnswer> inputFieldAnswers = result.get(answerFormInputName);
				if (inputFieldAnswers == null) {
					inputFieldAnswers = HashMultimap.create();
					result.put(answerFormInputName, inputFieldAnswers);
				}

				String[] strings;
				// if multianswers, we should split them for different answers
				if (AnswersUtil.isMultiValueAnswer(answerFormInputName, rc)) { //[formName="inputName"]["value1","value2"]
					String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(answerFormInputName, rc);
					IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(answerFormInputName,rc.getQuestion());
					strings = AnswerUtils.splitAnswer(spliter, value, delimeter);
				} else { //[formName="inputName"]["value1"]
					strings = new String[] { value };
				}

				for (String atomInputFieldValue : strings) {
					boolean existSameValue = false;
					// checks whether there is already existing atomic answer
					// with same value
					for (String inputFieldAnswer : inputFieldAnswers.keySet()) {
						IAnswerComparator cmp = rc.getAnswerComparator(answerFormInputName);
						if (cmp.compare(answerFormInputName, atomInputFieldValue, inputFieldAnswer) == 0) {
							// Even when this worker was already credited for the key,
							// existSameValue is set below, so the atom is not added again under
							// its own spelling.
							if (!isDublicate(answer, answerFormInputName, inputFieldAnswer, dubl)) {
								inputFieldAnswers.put(inputFieldAnswer, answer);
								updateDublicateAnswers(answer, answerFormInputName, inputFieldAnswer, dubl);
							}
							existSameValue = true;
						}
					}
					// if the answer does not exist yet - then create new
					// multimap record for it, like [inputName]["value1",
					// counter]
					if (!inputFieldAnswers.containsKey(atomInputFieldValue) && !existSameValue) {
						inputFieldAnswers.put(atomInputFieldValue, answer);
						updateDublicateAnswers(answer, answerFormInputName, atomInputFieldValue, dubl);
					}

				}
			}
		}
		return result;
	}

	private static void updateDublicateAnswers(AwsHitAssignmentAnswer answer, String formInputName,
			String atomInputFieldValue, Map<String, Map<String, Set<String>>> dubl) {
		// Relies on every answer having an assignment with a worker id; the nested maps are
		// created on first use.
		String key = answer.getAwsHitAssignment().getWorkerNativeId();
		Map<String, Set<String>> answers = dubl.get(key);
		if (answers == null) {
			answers = new HashMap<String, Set<String>>();
			dubl.put(key, answers);
		}

		Set<String> values = answers.get(formInputName);
		if (values == null) {
			values = new HashSet<>();
			answers.put(formInputName, values);
		}

		values.add(atomInputFieldValue);
	}

	private static boolean isDublicate(AwsHitAssignmentAnswer answer, String formInputName,
			String atomInputFieldValue, Map<String, Map<String, Set<String>>> dubl) {
		// True only when this worker has already been credited with exactly this key string for
		// this input.
		String workerId = answer.getAwsHitAssignment().getWorkerNativeId();
		Map<String, Set<String>> answers = dubl.get(workerId);
		if (answers != null) {
			Set<String> values = answers.get(formInputName);
			if (values != null) {
				return values.contains(atomInputFieldValue);
			}
		}
		return false;

	}

	/**
	 * Covers all fields and includes previous answers, producing one "name=value" string for each
	 * distinct counted value in the statistics map's order.
	 */
	public static Set<String> getQuestionValues(List<AwsHitAssignmentAnswer> answers, RuleContext rc) {
		Set<String> result = new LinkedHashSet<>();

		Map<String, Map<String, Integer>> answerCount = calculateStatisticMap(answers, null, rc, true);
		// generate Strings like formFieldInputName=formFieldInputValue
		for (Entry<String, Map<String, Integer>> entry : answerCount.entrySet()) {
			String formInputFieldName = entry.getKey();
			Set<String> values = entry.getValue().keySet();
			for (String formInputFieldValue : values) {
				result.add(formInputFieldName + "=" + formInputFieldValue);
			}
		}
		return result;
	}

	public static Set<String> majorityAssignment(List<RuleAssigmentContext> assigments, RuleContext rc) {
		// MAJORITY_TYPE must be set here; a null enum makes the switch in getMajorityThreshold
		// throw a NullPointerException.
		MajorityType type = (MajorityType) rc.getProperties().get("MAJORITY_TYPE");
		double threshold = getMajorityThreshold(rc, type);
		return findMajority(assigments, threshold, rc, type);
	}

	private static double getMajorityThreshold(RuleContext rc, MajorityType majorityType) {
		double threshold;
		// MAJORITY_VALUE must be an Integer for COUNT and a Double for PERCENTAGE, or the cast
		// throws. A PERCENTAGE threshold is compared with count times 1/total, so it works as a
		// share between 0 and 1, such as 0.5.
		switch (majorityType) {
		case COUNT: {
			threshold = (int) rc.getProperties().get("MAJORITY_VALUE");
			break;
		}
		case PERCENTAGE: {
			threshold = (double) rc.getProperties().get("MAJORITY_VALUE");
			break;
		}
		default:
			throw new RuntimeException("Unknown MajorityType");
		}
		return threshold;
	}

	private static double calculateAssignmentCoefficient(int assignmentCount, RuleContext rc,
			MajorityType majorityType) {
		double assignmentCoefficient = 1;
		// For PERCENTAGE the coefficient is 1 divided by the current count plus the longest
		// previous-answer list of any field. For example, 4 assignments and previous lists of
		// sizes 2 and 3 give 1/7, so a value with 4 votes scores about 0.57.
		if (majorityType == MajorityType.PERCENTAGE) {
			int prevDataMaxAssigmnment = 0;
			for (String key : rc.getPreviousAnswers().keySet()) {
				List<String> prevAnswers = rc.getPreviousAnswers().get(key);
				int size = prevAnswers.size();
				if (prevDataMaxAssigmnment < size) {
					prevDataMaxAssigmnment = size;
				}
			}
			assignmentCoefficient = 1.0 / (assignmentCount + prevDataMaxAssigmnment);
		}
		return assignmentCoefficient;
	}

	private static Set<String> findMajority(List<RuleAssigmentContext> assigments, double threshold, RuleContext rc,
			MajorityType majorityType) {
		int assignmentCount = assigments.size(); // attentions size will be
													// incorrect here if we
													// include GOLD in
													// assignments
		double assignmentCoefficient = calculateAssignmentCoefficient(assignmentCount, rc, majorityType);
		// get all Answers
		List<AwsHitAssignmentAnswer> answers = new ArrayList<>();
		// Answers from all assignments are pooled before counting, so the statistics reflect the
		// whole set of assignments.
		for (RuleAssigmentContext rac : assigments) {
			//WARNING: will include gold here if it was present in assignment
			answers.addAll(rac.getAssignment().getAwsHitAssignmentAnswers());
		}
		Map<String, Map<String, Integer>> answerCount = calculateStatisticMap(answers, null, rc, true);
		Map<String, Set<String>> majorityValues = findMajorityForAnswers(answerCount, rc, threshold, majorityType,
				assignmentCoefficient, assigments.size());
		// The field-to-values map is flattened into "name=v1<delimiter>v2" strings.
		Set<String> result = generateMajoirtyStrings(majorityValues, rc);
		return result;
	}

	private static Map<String, Set<String>> findMajorityForAnswers(
			final Map<String, Map<String, Integer>> fieldAnswerStatistics, RuleContext rc, double threshold,
			MajorityType majorityType, double assignmentCoefficient, int assignmentCount) {
		Map<String, Set<String>> result = new HashMap<>();
		// for each inputFieldName and its Values
		for (Entry<String, Map<String, Integer>> entry : fieldAnswerStatistics.entrySet()) {
			String formInputFieldName = entry.getKey();
			Map<String, Integer> inputFieldAnswers = entry.getValue();
			boolean majorityFound = true;
			// The per-field setting chooses between the stricter all-atoms check and the plain
			// per-value check.
			boolean findMajorityForAllAtomicValues = AnswersUtil.findMajorityForAllAtomicValues(formInputFieldName, rc);
			Set<String> majorityAnswers = new HashSet<>();
			if (findMajorityForAllAtomicValues) {
				majorityFound = findMajorityForAllAtomicValues(majorityAnswers, inputFieldAnswers, majorityType,
						assignmentCoefficient, threshold, assignmentCount);
			} else {
				majorityFound = findMajorityForAnswers(majorityAnswers, inputFieldAnswers, majorityType,
						assignmentCoefficient, threshold);
			}
			// put if majority is found
			if (majorityFound) {
				result.put(formInputFieldName, majorityAnswers);
			}
		}
		return result;
	}

	private static Set<String> generateMajoirtyStrings(Map<String, Set<String>> majorityValues, RuleContext rc) {
		Set<String> result = new HashSet<>();
		for (Entry<String, Set<String>> entry : majorityValues.entrySet()) {
			String formInputFieldName = entry.getKey();
			Set<String> majorityAnswers = entry.getValue();

			String delimiter = AnswersUtil.getMultivalueAnswerDelimeter(formInputFieldName, rc);
			// majorityAnswers is a HashSet, so the order of the joined values is not defined.
			String majorityAnswersString = Joiner.on(delimiter).join(majorityAnswers);
			String resultAnswerString = formInputFieldName + "=" + majorityAnswersString;
			result.add(resultAnswerString);
		}
		return result;
	}

	private static boolean findMajorityForAllAtomicValues(Set<String> majorityAnswers,
			Map<String, Integer> inputFieldAnswers, MajorityType majorityType, double assignmentCoefficient,
			double threshold, int assignmentCount) {
		// Every atom must either reach the threshold itself or leave enough other assignments
		// (assignmentCount minus its count) to reach it; one atom that does neither fails the
		// whole field. For example, with COUNT, threshold 2 and 3 assignments, an atom with 2
		// votes is kept, and an atom with 1 vote passes because the other 2 reach 2. With
		// threshold 3, that 1-vote atom fails.
		for (Entry<String, Integer> entry : inputFieldAnswers.entrySet()) {
			String inputFieldAnswer = entry.getKey();
			int sameAnswerCount = entry.getValue();
			int notSameAnswerCount = assignmentCount - sameAnswerCount;

			// Under PERCENTAGE an atom with a single vote is skipped entirely, neither kept nor
			// able to fail the field.
			if (majorityType == MajorityType.COUNT
					|| (majorityType == MajorityType.PERCENTAGE && sameAnswerCount > 1)) {
				// check that every answerValue fits threshold
				boolean fitsThreshold = sameAnswerCount * assignmentCoefficient >= threshold;
				// neither this atom nor the other assignments reach the threshold
				if (!fitsThreshold && !(notSameAnswerCount * assignmentCoefficient >= threshold)) {
					return false;
				}
				if (fitsThreshold) {
					majorityAnswers.add(inputFieldAnswer);
				}

			}
		}
		return !majorityAnswers.isEmpty();
	}

	private static boolean findMajorityForAnswers(Set<String> majorityAnswers, Map<String, Integer> inputFieldAnswers,
			MajorityType majorityType, double assignmentCoefficient, double threshold) {
		boolean majorityFound = true;
		// Each value passes independently and the field succeeds when at least one passes. For
		// example, with PERCENTAGE, coefficient 0.25 and threshold 0.5, a value with 2 votes
		// scores 0.5 and is kept, while a 1-vote value is skipped by the more-than-one rule.
		for (Entry<String, Integer> entry : inputFieldAnswers.entrySet()) {
			String inputFieldAnswer = entry.getKey();
			int sameAnswerCount = entry.getValue();
			if (majorityType == MajorityType.COUNT
					|| (majorityType == MajorityType.PERCENTAGE && sameAnswerCount > 1)) {
				if (sameAnswerCount * assignmentCoefficient >= threshold) {
					majorityAnswers.add(inputFieldAnswer);
				}
			}
		}
		if (majorityAnswers.isEmpty()) {
			majorityFound = false;
		}
		return majorityFound;
	}

	/**
	 * counts workers answers "[][]inputName=inputValue" -> finds workers
	 * frequencies for each atom value current answer contains, even for
	 * multivalue answers
	 */
	public static int countAnswers(Collection<AwsHitAssignmentAnswer> answers, String value, RuleContext rc) {
		int result = 0;
		// value must contain '='; otherwise indexOf returns -1 and substring throws.
		String formInputFieldName = value.substring(0, value.indexOf('='));
		String formInputValue = value.substring(value.indexOf('=') + 1);
		Map<String, Map<String, Integer>> answerCount = calculateStatisticMap(answers, formInputFieldName, rc, true);
		Map<String, Integer> inputFieldAnswers = answerCount.get(formInputFieldName);
		if (inputFieldAnswers != null) {
			IAnswerComparator cmp = rc.getAnswerComparator(formInputFieldName);
			String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(formInputFieldName, rc);
			IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(formInputFieldName,rc.getQuestion());
			// Each atom adds the count of the first key that matches it. For example, counts {a:2,
			// b:1} and "f=a<delimiter>b" give 3. The counts include previous answers.
			for (String atomInputFieldValue : AnswerUtils.splitAnswer(spliter, formInputValue, delimeter)) {
				for (Entry<String, Integer> entry : inputFieldAnswers.entrySet()) {
					String inputFieldAnswer = entry.getKey();
					int v = entry.getValue();
					if (cmp.compare(formInputFieldName, atomInputFieldValue, inputFieldAnswer) == 0) {
						result += v;
						break;
					}
				}
			}
		}
		return result;
	}

	public static int countAnswersWithinAssignment(Set<String> majorityAnswers,
			RuleAssigmentContext assignment, RuleContext rc, Boolean allGold) {
		int result = 0;
		// The check runs against a single assignment at 100 percent, so each
		// countAssignmentWithAnswers call adds 0 or 1.
		List<RuleAssigmentContext> assignmentsCollection = Collections.singletonList(assignment);
		Map<String, List<String>> groupedAnswers = AnswersUtil.groupAnswersByCode(majorityAnswers);
		for (Entry<String, List<String>> entry : groupedAnswers.entrySet()) {
			String answerCode = entry.getKey();
			List<String> values = entry.getValue();
			// A gold code is checked as one combined set, so all its values must match to score 1.
			// Other codes score each value separately: 3 values with 2 matches add 2.
			if (AnswersUtil.isAnswerGold(answerCode, rc)) {
				Set<String> majorityAnswersCollection = AnswersUtil.concatMajorityAnswers(answerCode, values);
				result += countAssignmentWithAnswers(majorityAnswersCollection, assignmentsCollection, 100, rc, false);
			} else {
				for (String value : values) {
					String majorityAnswer = AnswersUtil.concatMajorityAnswerString(answerCode, value);
					Set<String> majorityAnswersCollection = Collections.singleton(majorityAnswer);
					result += countAssignmentWithAnswers(majorityAnswersCollection, assignmentsCollection, 100, rc,
							false);
				}
			}
		}

		return result;
	}

	/**
	 * Returns count of assignments whose answers match at least pctn percent
	 * of majorityAnswers. Gold answers are marked correct or incorrect on the
	 * way.
	 */
	public static int countAssignmentWithAnswers(Set<String> majorityAnswers,
			final List<RuleAssigmentContext> assignments, int pctn, RuleContext rc, boolean includePrevAnswers) {
		// Statistics are built per assignment and include previous answers only when
		// includePrevAnswers is set.
		int result = 0;
		for (RuleAssigmentContext rac : assignments) {
			AwsHitAssignment assignment = rac.getAssignment();
			Map<String, Map<String, Integer>> answerCount = calculateStatisticMap(
					assignment.getAwsHitAssignmentAnswers(), null, rc, includePrevAnswers);
			int count = 0;

			Map<String, List<String>> groupedAnswers = AnswersUtil.groupAnswersByCode(majorityAnswers);
			for (Entry<String, List<String>> entry : groupedAnswers.entrySet()) {
				String answerCode = entry.getKey();
				List<String> values = entry.getValue();
				Map<String, Integer> inputFieldAnswers = answerCount.get(answerCode);
				// For a gold code, the assignment must hold an answer with this code whenever its
				// statistics contain the code, because the answer is dereferenced below.
				AwsHitAssignmentAnswer answer = assignment.getAnswerWithCode(answerCode);
				if (inputFieldAnswers != null) {
					if (AnswersUtil.isAnswerGold(answerCode, rc)) {
						// The expected size stays 1 unless the field is multivalue without
						// conditional values, in which case it is the number of atoms the worker
						// gave.
						int answerSize = 1;
						String formInputName = answer.getFormInputName();
						String formInputValue = answer.getFormInputValue();
						boolean hasConditionalValues = AnswersUtil.hasConditionalValues(values, rc);
						// TODO: how to count length of multianswer with conditions?
						if (AnswersUtil.isMultiValueAnswer(formInputName, rc.getQuestion()) && !hasConditionalValues) {
							answerSize = AnswersUtil.countAnswers(formInputName, formInputValue, rc);
						}
						boolean isCorrect = false;
						boolean isGoldAndWorkerAnswersEmpty = values.size() == 1 && StringUtils.isBlank(values.get(0))
								&& StringUtils.isBlank(formInputValue);
						// A gold answer can be correct only when the number of gold values equals
						// the worker's atom count, or both sides are blank. It is correct when
						// every gold value then matches. For example, gold [a, b] against a
						// worker's "a<delimiter>b" gives 2 matches, so the answer is correct and
						// count rises by 2.
						boolean isEqualSizesOrEmpty = values.size() == answerSize || isGoldAndWorkerAnswersEmpty;
						if (isEqualSizesOrEmpty) {

							int correctGold = 0;
							for (String value : values) {
								if (compareAnswer(inputFieldAnswers, value, answerCode, rc)) {//here gold=value, statistics=inputFieldAnswers
									count++;
									correctGold++;
								}
							}
							isCorrect = values.size() == correctGold;

						}
						// This flag and the conditional data are written onto the answer entity on
						// every pass, so calling this method changes the gold answers.
						answer.setCorrect(isCorrect);
						answer.setConditional(hasConditionalValues);
						if (hasConditionalValues) {
							AwsHitAssignmentAnswer.ConditionalData conditionalValueData = AnswersUtil
									.generateConditionalValueDataJson(rc);
							answer.setConditionalData(conditionalValueData);
						}
					} else {

						// gather statistics
						for (String value : values) {
							if (compareAnswer(inputFieldAnswers, value, answerCode, rc)) {
								count++;
							}
						}
					}
				}
			}
			// The share is measured against all majority strings across all codes. For example, 2
			// matches out of 3 is 66.7 and fails a pctn of 100. An empty set gives NaN, so no
			// assignment is counted.
			if (count * 100.0 / majorityAnswers.size() >= pctn) {
				result++;
			}
		}
		return result;
	}

	public static boolean compareAnswer(Collection<String> answers, String majorityFormInputFieldValue,
			String majorityFormInputFieldName, RuleContext rc) {
		// Only the map's keys are read later, so each worker value gets a placeholder count of 1;
		// a null or empty collection becomes an empty map.
		Map<String, Integer> inputFieldAnswers = new HashMap<>();
		if (CollectionUtils.isNotEmpty(answers)) {
			for (String answer : answers) {
				inputFieldAnswers.put(answer, 1);
			}
		}
		return compareAnswer(inputFieldAnswers, majorityFormInputFieldValue, majorityFormInputFieldName, rc);
	}

	public static AnswerCompareStatistics compareAnswerAndStatistics(Collection<String> answers,
			String majorityFormInputFieldValue, String majorityFormInputFieldName, RuleContext rc) {
		String answerCode = AnswerUtils.extractAnswerCode(majorityFormInputFieldName);
		AnswerCompareStatistics res = new AnswerCompareStatistics(answerCode);
		IAnswerComparator answerComparator = rc.getAnswerComparator(majorityFormInputFieldName);
		AnswerType answerType = AnswerUtils.getAnswerType(answerCode,rc.getQuestion());
		// For GROUP answers with a correlated comparator, a fresh group statistics object is
		// installed on the comparator held by the rule context. The comparator records correctness
		// itself, and res is taken back from it after each comparison.
		boolean useStatistics = AnswerTypeEnum.GROUP == answerType.getType() && answerComparator instanceof CorrelatedMultivalueComparator;
		if (useStatistics) {
			AnswerCompareStatistics group = new AnswerCompareStatistics(answerCode);
			group.setGroup(true);
			((CorrelatedMultivalueComparator) answerComparator).setStatistics(group);
		}
		String multiAnswerDelimeter = AnswersUtil.getMultivalueAnswerDelimeter(majorityFormInputFieldName, rc);
		// Worker values are deduplicated, so a repeated value is classified only once.
		Set<String> workersMultiAnswers = new HashSet<>(answers);
		IAnswerSpliter spliter = null;
		// PRICE answers use a splitter chosen by answer type instead of the per-question splitter.
		if (AnswerTypeEnum.PRICE == answerType.getType()) {
			spliter = AnswerUtils.getAnswerSplitterByAnswer(answerType.getType(), true);
		} else {
			spliter = AnswerUtils.getAnswerSpliter(majorityFormInputFieldName,rc.getQuestion());
		}
		String[] values = AnswerUtils.splitAnswer(spliter, majorityFormInputFieldValue, multiAnswerDelimeter);
		int size = values.length;
		for (String formInputFieldValue : workersMultiAnswers) {
			boolean foundWorkerAnswer = false;
			for (String atomMajorityValue : values) {
				// A worker value is correct if it matches any majority atom.
				if (answerComparator.compare(majorityFormInputFieldName, atomMajorityValue, formInputFieldValue) == 0) {
					foundWorkerAnswer = true;
				}
				if (useStatistics) {
					CorrelatedMultivalueComparator correlatedMultivalueComparator = (CorrelatedMultivalueComparator) answerComparator;
					res = correlatedMultivalueComparator.getStatistics();
				}
			}
			if (AnswerTypeEnum.GROUP != answerType.getType()) {
				//answers with all correct
				if (foundWorkerAnswer) {
					res.addCorrectAnswer(formInputFieldValue);
				} else { // answer not found
					res.addIncorrectAnswer(formInputFieldValue);
				}

			} //else for AnswerTypeEnum.GROUP statistics is already set up by correlatedMultivalueComparator and we don't need to set it manually
		}
		res.compareSizes(workersMultiAnswers.size(), values.length);
		if (AnswerTypeEnum.GROUP != answerType.getType()) {
			// The answer passes only with no incorrect values and exactly as many correct values
			// as majority atoms. For example, majority "a<delimiter>b" with workers {a, b} gives 2
			// correct and 0 incorrect, so it is true; workers {a} give 1 correct, so it is false.
			res.setResult(res.getIncorrectSize() == 0 && res.getCorrectSize() == size);
		}//else for AnswerTypeEnum.GROUP statistics is already set up by correlatedMultivalueComparator and we don't need to set it manually
		return res;
	}

	private static boolean compareAnswer(Map<String, Integer> inputFieldAnswers, String majorityFormInputFieldValue,
			String majorityFormInputFieldName, RuleContext rc) {
		IAnswerComparator answerComparator = rc.getAnswerComparator(majorityFormInputFieldName);
		Map<String, Object> properties = rc.getProperties();
		String multiAnswerDelimeter = AnswersUtil.getMultivalueAnswerDelimeter(majorityFormInputFieldName, rc);
		// CONJUNCTION_DELIMITER and DISJUNCTION_DELIMITER must both be present in the properties,
		// since toString is called on them directly.
		String conjunctionDelimeter = properties.get("CONJUNCTION_DELIMITER").toString();
		String disjunctionDelimeter = properties.get("DISJUNCTION_DELIMITER").toString();

		Set<String> multiAnswerValues = inputFieldAnswers.keySet();
		IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(majorityFormInputFieldName,rc.getQuestion());
		// Conditional majority values are handed to a ConditionalMultivalueComparator that wraps
		// the field's own comparator and sees all worker values at once.
		if (AnswersUtil.isConditionalValue(majorityFormInputFieldValue, rc)) {
			ConditionalMultivalueComparator conditionalMultivalueComparator = new ConditionalMultivalueComparator(
					multiAnswerDelimeter, conjunctionDelimeter, disjunctionDelimeter,spliter);
			conditionalMultivalueComparator.setValueComparator(answerComparator);
			int comparisonResult = conditionalMultivalueComparator.compare(majorityFormInputFieldName,
					majorityFormInputFieldValue, multiAnswerValues.toArray(new String[multiAnswerValues.size()]));
			return comparisonResult == 0;
		} else {
			String[] values = AnswerUtils.splitAnswer(spliter,
					majorityFormInputFieldValue, multiAnswerDelimeter);
			int size = values.length;
			int count = 0;
			// Every matching pair of majority atom and worker value adds 1. The result is true
			// when the pair count equals the atom count; for example, atoms [a, b] against worker
			// values {a, b} give 2, which equals 2.
			for (String atomMajorityValue : values) {
				for (String formInputFieldValue : multiAnswerValues) {
					if (answerComparator.compare(majorityFormInputFieldName, atomMajorityValue, formInputFieldValue) == 0) {
						count++;
					}
				}
			}
			return count == size;
		}
	}

	@Deprecated
	public static void approveAnswer(Collection<String> answers, AwsHitAssignment assignment, RuleContext rc) {
		// Only answers to check that have a non-null value are given a status.
		for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
			if (answer.getFormInputValue() != null) {
				String formFieldInputName = answer.getFormInputName();
				String formFieldInputValue = answer.getFormInputValue();
				int found = 0;

				String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(formFieldInputName, rc);
				IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(formFieldInputName,rc.getQuestion());
				String[] atomicValues = AnswerUtils.splitAnswer(spliter, formFieldInputValue, delimeter);
				for (String atomInputFieldValue : atomicValues) {
					for (String correctAnswer : answers) {

						// A correct answer with no '=' applies to every field, while "name=..."
						// applies only when it starts with this field's name. Each correct answer
						// adds at most one match per atom.
						if (correctAnswer.indexOf('=') == -1) {
							for (String value : AnswerUtils.splitAnswer(spliter, correctAnswer, delimeter)) {
								if (rc.getAnswerComparator(formFieldInputName).compare(formFieldInputName, value,
										atomInputFieldValue) == 0) {
									found++;
									break;
								}
							}
							continue;
						} else if (correctAnswer.startsWith(formFieldInputName)) {
							String v = correctAnswer.substring(correctAnswer.indexOf('=') + 1);
							for (String value : AnswerUtils.splitAnswer(spliter, v, delimeter)) {
								if (rc.getAnswerComparator(formFieldInputName).compare(formFieldInputName, value,
										atomInputFieldValue) == 0) {
									found++;
									break;
								}
							}
						}
					}
				}
				// At least half of the atoms must be found. For example, 2 found out of 3 meets
				// 1.5 and is approved, while 1 out of 3 is rejected.
				if (found >= atomicValues.length * 0.5) {
					answer.setStatus(AwsHitAssignmentProcessingStatus.APPROVED);
				} else {
					answer.setStatus(AwsHitAssignmentProcessingStatus.REJECTED);
				}
			}
		}
	}

	/**
	 * Calculates answer counts per input field. If includePrevAnswers is set,
	 * the previous answers from the rule context are counted as well.
	 */
	public static Map<String, Map<String, Integer>> calculateStatisticMap(Collection<AwsHitAssignmentAnswer> answers, String formInputFieldName,
			RuleContext rc, boolean includePrevAnswers) {

		// Current answers are counted first, with the input-name filter applied. Previous answers
		// are then merged for every field they list, whatever the filter.
		Map<String, Map<String, Integer>> result = calculateAnswerFrequenciesByInputName(answers, formInputFieldName,
				rc);
		if (includePrevAnswers) {
			Map<String, List<String>> previousAnswers = rc.getPreviousAnswers();
			for (Entry<String, List<String>> entry : previousAnswers.entrySet()) {
				String key = entry.getKey();
				List<String> previousFieldAnswers = entry.getValue();

				// for answer in prev_answers
				// check in current
				Map<String, Integer> inputFieldAnswers = result.get(key);
				if (inputFieldAnswers == null) {
					inputFieldAnswers = new HashMap<>();
					result.put(key, inputFieldAnswers);
				}
				// if this previous answer not found -> add 1	
				
				IAnswerComparator cmp = rc.getAnswerComparator(key);
				// Each previous entry is treated as one atomic value. It adds 1 to every key the
				// comparator finds equal, or becomes a new key with count 1. For example, {Red:2}
				// with previous ["red", "blue"], where "red" compares equal to "Red", becomes
				// {Red:3, blue:1}.
				for (String atomInputFieldValue : previousFieldAnswers) {
					boolean existSameValue = false;
					// checks whether there is already existing atomic answer
					// with same value
					for (Entry<String, Integer> inputFieldAnswersEntry : inputFieldAnswers.entrySet()) {
						String inputFieldAnswer = inputFieldAnswersEntry.getKey();
						Integer count = inputFieldAnswersEntry.getValue();
						if (cmp.compare(key, atomInputFieldValue, inputFieldAnswer) == 0) {
							Integer newCount = count + 1;
							// Replacing the value of an existing key does not change the map's
							// structure, so this put is allowed while iterating over entrySet.
							inputFieldAnswers.put(inputFieldAnswer, newCount);
							existSameValue = true;
						}
					}
					if (!inputFieldAnswers.containsKey(atomInputFieldValue) && !existSameValue) {
						inputFieldAnswers.put(atomInputFieldValue, 1);
					}
				}
			}
		}

		return result;
	}

}
