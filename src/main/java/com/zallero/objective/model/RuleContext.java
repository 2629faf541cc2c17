/*
 * Holds the state that a set of Drools business rules reads and changes while adjudicating the
 * worker assignments of one HIT. A caller registers each assignment with addAssignments and then
 * calls prepareRuleContext, which groups the to-check answers into one RuleQuestionContext per
 * form input name. These question contexts and the assignment contexts become working-memory
 * facts, either through getRuleFacts or through the rule itself calling updateWorkingMemory. Rules
 * then query helpers such as majority, gold, count and contains, and record outcomes with
 * addApproved, addRejected, addReviewing, retract and the retract* methods. Finally
 * updateApprovedQuestion or createAnswersByAssignments turns the outcome into AwsHitQuestion
 * results on the HIT. Answer comparison is resolved per form input name, then answer code, then
 * answer type, and falls back to a default StringComparator.
 */
package com.zallero.objective.model;

import com.zallero.account.model.License;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.objective.AssignmentToQuestionConverter;
import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.enums.AssignmentStreamingType;
import com.zallero.objective.model.comparator.IECorrelatedComparator;
import com.zallero.objective.model.comparator.InformationExtractionComparator;
import com.zallero.objective.model.worker.fitness.WorkerFitnessInfo;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AssignmentStreamingStatus;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.model.workers.RelativeRankStatistics;
import com.zallero.requester.model.workers.WorkerResponseStatistics;
import com.zallero.requester.service.sqc.ISqcService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.zallero.dorsadex.worker.fitness.IWorkerFitnessService;
import com.google.common.base.Supplier;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.drools.runtime.rule.FactHandle;

/**
 * Serves as the IComparatorRegistry for comparisons during adjudication through
 * getAnswerComparator(String); the comparator, decision and retraction collections below are all
 * mutable state shared with the rules that receive this object.
 */
public class RuleContext extends RuleContextSupport implements IComparatorRegistry {

	private static final long serialVersionUID = 2L;

	public static final String USE_PREV_ANSWERS = "USE_PREV_ANSWERS";

	/**
	 * Keys into the properties map. The constructor seeds MAJORITY_TYPE, MAJORITY_VALUE, the four
	 * delimiter keys and both NON_ADJUDICATED_FIELDS keys; every other key stays absent, so
	 * getProperty returns null for it until addProperty or setProperties provides a value.
	 */
	public static final String MAJORITY_VALUE = "MAJORITY_VALUE";
	public static final String MAJORITY_TYPE = "MAJORITY_TYPE";
	public static final String NON_ADJUDICATED_FIELDS = "NON_ADJUDICATED_FIELDS";
	public static final String NON_ADJUDICATED_FIELDS_DELIMITER = "NON_ADJUDICATED_FIELDS_DELIMITER";
	public static final String SQC_FAILED_COUNT = "SQC_FAILED_COUNT";
	public static final String TARGET_QUALITY = "TARGET_QUALITY";
	public static final String NUMBER_OF_TASKS_TO_BE_QUALIFIED = "NUMBER_OF_TASKS_TO_BE_QUALIFIED";
	public static final String ACCURACY_BASED_QUALIFICATION = "ACCURACY_BASED_QUALIFICATION";
	public static final String SEND_QUALIFICATION_NOTIFICATIONS_TO_WORKER = "SEND_QUALIFICATION_NOTIFICATIONS_TO_WORKER";
	public static final String SUPPRESS_ANSWER_CONFIDENCE_FLAG = "SUPPRESS_ANSWER_CONFIDENCE_FLAG";
	public static final String SUPPRESS_MAJORITY_STATISTICS_CALCULATION_FLAG = "SUPPRESS_MAJORITY_STATISTICS_CALCULATION_FLAG";
	public static final String MAX_ASSIGNMENT_LIMIT = "MAX_ASSIGNMENT_LIMIT";
	/**
	 * Flag which will switch execution to prev answers and
	 * all previous rounds
	 * @deprecated Use USE_ONLY_LAST_SNAPSHOT_ROOT_DATA property
	 */
	@Deprecated
	public static final String USE_ONLY_LAST_RUN_DATA = "USE_ONLY_LAST_RUN_DATA";
	/**
	 * Flag which will switch execution to prev answers and all previous rounds.
	 * This flag controls usage of answers of last round of the last snapshot iteration.
	 */
	public static final String USE_ONLY_LAST_SNAPSHOT_ROOT_DATA = "USE_ONLY_LAST_SNAPSHOT_ROOT_DATA";
	/**
	 * Default values that the constructor stores under the matching *_DELIMITER keys below; the
	 * gold-and-answer default and the conjunction default are both "&&".
	 */
	public static final String GOLD_AND_ANSWER_DELIMITER_VALUE = "&&";
	public static final String MULTY_ANSWER_DELIMITER_VALUE = "|";
	public static final String DEFAULT_CONJUNCTION_DELIMITER_VALUE = "&&";
	public static final String DEFAULT_DISJUNCTION_DELIMITER_VALUE = "||";

	public static final String MAJORITY_HIT_THRESHOLD = "MAJORITY_HIT_THRESHOLD";
	public static final String MODERATION = "MODERATION";
	public static final String RECENT_STATISTIC = "RECENT_STATISTIC";
	public static final String SKIP_EMPTY_ANSWERS = "SKIP_EMPTY_ANSWERS";
	public static final String ASSIGNMENT_APPROVE_THRESHOLD = "ASSIGNMENT_APPROVE_THRESHOLD";
	public static final String MULTY_ANSWER_DELIMITER = "MULTY_ANSWER_DELIMITER";
	public static final String CONJUNCTION_DELIMITER = "CONJUNCTION_DELIMITER";
	public static final String DISJUNCTION_DELIMITER = "DISJUNCTION_DELIMITER";
	public static final String GOLD_AND_ANSWER_DELIMITER = "GOLD_AND_ANSWER_DELIMITER";

	public static final String ACCEPT_ANSWER = "ACCEPT_ANSWER";
	public static final String SKIP_ANSWER = "SKIP_ANSWER";

	public static final String WORKER_FITNESS_AQL = "WORKER_FITNESS_AQL";

	/**
	 * Stored under MAJORITY_TYPE; getInfoDescription and toString cast that property to this enum,
	 * so any other type of value under the key makes them throw ClassCastException.
	 */
	public enum MajorityType {
		PERCENTAGE,
		COUNT
	}

	/**
	 * First tier of comparator lookup, filled by addAnswerComparator with lowercased full form
	 * input names or answer codes as keys.
	 */
	private final Map<String, IAnswerComparator> answerComparators =
			new HashMap<>();

	/**
	 * Third tier of lookup, keyed by AnswerTypeEnum name, case-sensitive. GROUP, CORRELATED_FIELDS
	 * and GRID each get their own IECorrelatedComparator instance, so initializing one of them
	 * does not touch the others.
	 */
	private final Map<String, IAnswerComparator> answerTypeComparators =
			new HashMap<String, IAnswerComparator>(){{
				put(AnswerTypeEnum.INFO_EXTRACTION.name(), new InformationExtractionComparator());
				put(AnswerTypeEnum.URL.name(), new RegexComparator());
				put(AnswerTypeEnum.GROUP.name(), new IECorrelatedComparator());
				put(AnswerTypeEnum.CORRELATED_FIELDS.name(), new IECorrelatedComparator());
				put(AnswerTypeEnum.GRID.name(), new IECorrelatedComparator());
			}};

	/**
	 * Rule trace that toString prints; each logExecutedRule overload prefixes its entry with a
	 * newline.
	 */
	private final List<String> executedRules = new ArrayList<>();
	/**
	 * Maps "workerId=qualificationUUID" to a score delta; a repeated pair overwrites the earlier
	 * delta rather than adding to it.
	 */
	private final Map<String, Integer> modifiedQualifications =
			new HashMap<>();
	private final Set<String> prevWorkers = new HashSet<>();
	/**
	 * Contexts moved out of assignments by retract. They stay visible to getAssignmentContext and
	 * are printed with a SKIPPED marker.
	 */
	private final List<RuleAssigmentContext> removedAssignments =
			new ArrayList<>();
	/**
	 * Native worker id to assignment id, filled by retractAssignment; a second call for the same
	 * worker replaces the id.
	 */
	private final Map<String, String> retractedWorkerAssignments =
			new HashMap<>();
	/**
	 * Filled by retractRound and checked by isRoundRetracted.
	 */
	private final Set<String> retractedWorkerForRound =
			new HashSet<>();

	private Map<String, Object> properties = new HashMap<>();

	/**
	 * Outcome sets keyed by AwsHitAssignment equality, in insertion order. Each add method checks
	 * only its own set, so one assignment can sit in more than one of them.
	 */
	private Set<AwsHitAssignment> approvedAssignments = new LinkedHashSet<>();
	private Set<AwsHitAssignment> reviewingAssignments = new LinkedHashSet<>();
	private Set<AwsHitAssignment> rejectedAssignments = new LinkedHashSet<>();

	/**
	 * Holds whole contexts; getblockedWorkerNativeIds reduces them to worker ids for display.
	 */
	private Set<RuleAssigmentContext> blockedWorker = new HashSet<>();
	/**
	 * Result questions. updateApprovedQuestion replaces this list, while
	 * createAnswersByAssignments appends to it.
	 */
	private List<AwsHitQuestion> questions = new ArrayList<>();
	private Set<String> retractedWorkerIds = new LinkedHashSet<>();

	/**
	 * Starts at 1. setExtendHit(boolean) resets it to 1, and setExtendHit(int) sets both the flag
	 * and the count.
	 */
	private int extendHitCount = 1;
	private int extendHitTime;
	private boolean extendHit;
	private boolean disposeHit;
	private boolean reviewing;
	private boolean questionReCalculationEnabled = true;

	private String accuracyBasedQualificationUuid;
	/**
	 * When getQualificationRequirements finds qualificationRequirements null, it calls this
	 * supplier once and caches the result. With neither a value nor a supplier set, that call
	 * dereferences a null supplier.
	 */
	private Supplier<Set<QualificationRequirement>> qualReqSupplier;
	private Set<QualificationRequirement> qualificationRequirements;


	/*
	 * INTERNAL DATA
	 */
	private List<RuleAssigmentContext> assignments =
			new ArrayList<>();
	/**
	 * One RuleQuestionContext per to-check form input name, built by prepareRuleContext. toString
	 * sorts this list in place by identifier.
	 */
	private List<RuleQuestionContext> answers =
			new ArrayList<>();
	private Map<String, List<String>> previousAnswers =
			new HashMap<>();
	private Map<String, Multimap<String, String>> previousAnswerWorkers =
			Maps.newHashMap();
	/**
	 * Keyed by the answer string alone; toString looks counts up per answer value, not per
	 * question.
	 */
	private Map<String, Integer> prevAnswerCount = new HashMap<>();
	private Map<String, Integer> prevAssignmentCount = new HashMap<>();
	private Map<String, String> prevApprovedAnswers = new HashMap<>();
	private Set<String> goldNeutralAnswers = new HashSet<>();
	private Set<String> neutralAnswers = new HashSet<>();

	private boolean sandboxInd;
	private License license;
	private Question question;
	private AwsHit hit;
	private Run run;
	/**
	 * These four statistics objects start non-null, and their setters ignore null, so the getters
	 * never return null.
	 */
	private WorkerResponseStatistics runResponseTime =
			new WorkerResponseStatistics();
	private WorkerResponseStatistics campaignResponseTime =
			new WorkerResponseStatistics();
	private RelativeRankStatistics runRelativeRank = new RelativeRankStatistics();
	private RelativeRankStatistics campaignRelativeRank =
			new RelativeRankStatistics();
	/**
	 * Incremented by addAssignments only; retract, setAssigments and setAssignments leave it
	 * unchanged, so after retractions it still counts every added assignment unless
	 * setAssignmentSize overrides it.
	 */
	private int assignmentSize;
	private int totalAssignmentCount;
	/**
	 * Set true by updateWorkingMemory before it updates this context's own fact.
	 */
	private boolean initialized;
	/**
	 * Last-resort comparator that getAnswerComparator(String) returns when no per-name or per-type
	 * entry matches.
	 */
	private IAnswerComparator answerComparator = new StringComparator();
	private List<AwsHitQuestion> moderationQuestion = new ArrayList<>();

	/**
	 * worker confidences
	 */
	private Map<String, Map<String, Double>> workerConfidences =
			Maps.newHashMap();
	/**
	 * google table representation of worker confidences
	 */
	private Table<String, String, Double> workerConfidencesTable =
			HashBasedTable.create();

	/**
	 * NONE by default. setSplitByAssignment switches between SPLIT_BY_ASSIGNMENT and NONE,
	 * streamByAssignment sets STREAM_BY_ASSIGNMENT, and only that last value makes
	 * createAnswersByAssignments mark assignments READY_TO_STREAM.
	 */
	private AssignmentStreamingType streamAssignment = AssignmentStreamingType.NONE;

	private int completeHitCount;

	/**
	 * Only postponeDecision() sets this, and nothing here clears it. updateApprovedQuestion reads
	 * it to decide whether to add system answer items.
	 */
	private boolean postponeDecision;

	/**
	 * Gate that majorityWithSqc checks before using the single-assignment SQC shortcut.
	 */
	private boolean useSqcRule = false;

	private RuleSqcContext ruleSqcContext;

	/**
	 * Must be set before loadWorkerFitnessData, which calls it without a null check.
	 */
	private IWorkerFitnessService workerFitnessService;

	private WorkerFitnessInfo workerFitnessInfo;

	private List<HitSubmissionDataItem> dataItems;

	public RuleContext(BusinessRule rule, ISqcService sqcService) {

		super(rule);

		// The SQC context is built once per rule context from the given service, and both
		// isNeedSqcInspection and majorityWithSqc consult it.
		this.ruleSqcContext = new RuleSqcContext(sqcService);

		//init some properties
		properties.put(MAJORITY_TYPE, MajorityType.PERCENTAGE);
		// With MAJORITY_TYPE set to PERCENTAGE just above, the default majority value is 0.5.
		// NON_ADJUDICATED_FIELDS starts as "", which splits to [""] and normalizes to an empty
		// collection, so nothing counts as non-adjudicated until the property is overridden.
		properties.put(MAJORITY_VALUE, 0.5);
		properties.put(MULTY_ANSWER_DELIMITER, MULTY_ANSWER_DELIMITER_VALUE);
		properties.put(CONJUNCTION_DELIMITER, DEFAULT_CONJUNCTION_DELIMITER_VALUE);
		properties.put(DISJUNCTION_DELIMITER, DEFAULT_DISJUNCTION_DELIMITER_VALUE);
		properties.put(GOLD_AND_ANSWER_DELIMITER, GOLD_AND_ANSWER_DELIMITER_VALUE);
		properties.put(NON_ADJUDICATED_FIELDS_DELIMITER, ",");
		properties.put(NON_ADJUDICATED_FIELDS, "");

	}

	/**
	 * Overwrites any existing value, including the defaults seeded by the constructor.
	 */
	public void addProperty(String key, Object value) {
		properties.put(key, value);
	}

	public void addModerationQuestion(AwsHitQuestion awsHitQuestion) {
		moderationQuestion.add(awsHitQuestion);
	}

	/**
	 * Collects "formInputName=formInputValue" for every answer item whose status is set, inside
	 * question items whose status is also set, across all moderation questions. The result is a
	 * HashSet, so equal pairs from different questions collapse and the order is not kept.
	 */
	public Set<String> moderationMajority() {
		Set<String> result = new HashSet<>();

		for (AwsHitQuestion mQuestion : this.moderationQuestion) {
			for (AwsHitQuestionItem mQuestionItem : mQuestion.getQuestionItems()) {
				if (mQuestionItem.getStatus()) {
					for (AwsHitQuestionAnswerItem mAnswerItem : mQuestionItem
							.getAnswerItems()) {
						if (mAnswerItem.getStatus())
							result.add(mQuestionItem.getFormInputName() + "="
									+ mAnswerItem.getFormInputValue());
					}
				}
			}
		}
		return result;
	}

	//The regex match check: worker' answer value matches the given regex
	public Set<String> moderationMajority(String fieldName, String value) {
		Set<String> result = new LinkedHashSet<>();

		Set<String> questions = new HashSet<>();

		// String.matches tests the whole input value against the regex, so "yes|no" matches "yes"
		// but not "yes!". The labelled continue moves to the next moderation question at the first
		// match, so each question adds its item id at most once.
		outer:
		for (AwsHitQuestion mQuestion : this.moderationQuestion) {
			for (AwsHitQuestionItem mQuestionItem : mQuestion.getQuestionItems()) {
				if (mQuestionItem.getFieldName().equals(fieldName)) {
					for (AwsHitQuestionAnswerItem mAnswerItem : mQuestionItem
							.getAnswerItems()) {
						if (mAnswerItem.getFormInputValue().matches(value)) {
							questions.add(mQuestion.getItemId().toString());
							continue outer;
						}
					}
				}
			}
		}

		// Second pass: every answer of the current (not retracted) assignments whose identifier
		// equals a collected item id, in string form, is returned as "name=value", in the order
		// the assignments and answers are visited.
		for (RuleAssigmentContext rac : this.assignments) {
			for (AwsHitAssignmentAnswer ans : rac.getAssignment()
					.getAwsHitAssignmentAnswers()) {
				String questionId = ans.getIdentifier();
				if (questions.contains(questionId))
					result.add(ans.getFormInputName() + "="
							+ ans.getFormInputValue());

			}
		}

		return result;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public List<Object> getRuleFacts() {
		List<Object> result = new ArrayList<>();
		if (!this.rule.getContent().contains("$ctx.updateWorkingMemory();")) {
			initAnswerComparator();
			result.addAll(this.answers);
			result.addAll(this.assignments);
		}
		return result;
	}

	@Override
	public String getInfoDescription() {
		// Shorter variant of toString: it lists current and retracted assignments with their
		// status flags but no answers, statistics or results.
		StringBuilder builder = new StringBuilder(500);
		builder.append("\nADJUDICATION: ").append(rule.getName());

		MajorityType type = (MajorityType) properties.get(MAJORITY_TYPE);
		builder.append("\nMajorityType: ");
		builder.append(type).append(':')
				.append(properties.get(MAJORITY_VALUE));

		if (hit != null) {
			builder.append("\nHIT:").append(hit.getId());
		}

		if (sandboxInd) {
			builder.append("\tSandbox");
		}

		if (extendHit) {
			builder.append("\n\t Extended");
		}

		if (reviewing) {
			builder.append("\n\t Reviewing");
		}

		builder.append("\nAssignment: \n");
		List<RuleAssigmentContext> a = new ArrayList<>();
		a.addAll(assignments);
		a.addAll(removedAssignments);
		for (RuleAssigmentContext rCtx : a) {
			// When an assignment is in both sets, the nested ternary below reports it as Approved.
			boolean isApproved = approvedAssignments.contains(rCtx
					.getAssignment());
			boolean isRejected = rejectedAssignments.contains(rCtx
					.getAssignment());

			builder.append("\tWorker: ").append(rCtx.getWorker().getNativeWorkerId())
					.append(isApproved ? ", Approved" : isRejected ? ", Rejected"
							: "").append(removedAssignments.contains(rCtx) ? ", SKIPPED, "
							: "")
					.append(this.getblockedWorkerNativeIds().contains(rCtx.getWorker().getNativeWorkerId()) ? ", BLOCKED"
							: "").append('\n');

		}

		builder.append("\n---------------------------------------------------------------\n");
		return builder.toString();
	}

	/**
	 * Hands the live properties map to the default comparator and to each per-name comparator,
	 * skipping null entries; the type comparators are initialized only by
	 * initAnswerTypeComparators.
	 */
	public void initAnswerComparator() {
		if (answerComparator != null)
			answerComparator.initialize(this.getProperties());
		for (IAnswerComparator comparator : this.answerComparators.values()) {
			if (comparator != null)
				comparator.initialize(this.getProperties());
		}
	}

	public void initAnswerTypeComparators() {
		for (IAnswerComparator comparator : this.answerTypeComparators.values()) {
			if (comparator != null)
				comparator.initialize(this.getProperties());
		}
	}

	/**
	 * Initializes both comparator groups before any fact is inserted, then inserts question
	 * contexts followed by assignment contexts. It marks the context initialized and updates this
	 * context's own handle, so rules matching on it are re-evaluated. It looks up its own handle
	 * with getFactHandle, so this context is expected to be in working memory already.
	 */
	public void updateWorkingMemory() {

		initAnswerComparator();

		initAnswerTypeComparators();

		List<Object> result = new ArrayList<>(this.answers);
		result.addAll(this.assignments);
		for (Object object : result) {
			workingMemory.insert(object);
		}
		this.initialized = true;
		FactHandle handle = workingMemory.getFactHandle(this);
		workingMemory.update(handle, this);
	}

	/**
	 * Sets the parent back-reference that the assignment context uses to reach this object. It
	 * does not check for duplicates, so adding the same context twice counts it twice.
	 */
	public void addAssignments(RuleAssigmentContext assignment) {
		assignment.setParent(this);
		this.assignments.add(assignment);
		assignmentSize++;
	}

	/**
	 * Must run after every addAssignments call. It appends to answers, so a second call adds a
	 * second set of question contexts.
	 */
	public void prepareRuleContext() {
		Map<String, RuleQuestionContext> questionsMap =
				new LinkedHashMap<>();
		Map<String, AwsHitAssignmentAnswer> goldAnswersMap =
				new LinkedHashMap<>();
		for (RuleAssigmentContext rac : this.assignments) {
			for (AwsHitAssignmentAnswer a : rac.getAssignment()
					.getAwsHitAssignmentAnswers()) {
				// An answer flagged both to-check and in-advance-known takes only this branch;
				// to-check answers are grouped by their full form input name.
				if (a.isToCheckAnswer()) {
					String questionId = a.getFormInputName();
					RuleQuestionContext qctx = questionsMap
							.get(questionId);
					if (qctx == null) {
						qctx = new RuleQuestionContext();
						qctx.setParent(this);
						qctx.setIdentifier(questionId);
						questionsMap.put(questionId, qctx);
					}
					qctx.getAnswers().add(a);
				} else if (a.isInAdvanceKnownValue()) {
					String questionId = a.getFormInputName();
					goldAnswersMap.put(questionId,
							a);
				}
			}
		}

		Set<Map.Entry<String, AwsHitAssignmentAnswer>> goldAnswerEntries =
				goldAnswersMap.entrySet();
		for (Map.Entry<String, AwsHitAssignmentAnswer> goldAnswerEntry :
				goldAnswerEntries) {
			String key = goldAnswerEntry.getKey();
			// Each gold input name must contain "_f1", otherwise indexOf returns -1 and substring
			// throws. For "size_f1_x" the identifier is "size", and a placeholder question is
			// built only when no to-check answer used "size" as its form input name.
			String identifier = key.substring(0, key.indexOf("_f1"));
			if (!questionsMap.containsKey(identifier)) {
				RuleQuestionContext qctx = new RuleQuestionContext();
				qctx.setParent(this);
				qctx.setIdentifier(identifier);
				AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();
				answer.setFormInputName(identifier);
				answer.setDataItemId(AnswerUtils.extractDataItemId(identifier));
				answer.setAnswerCode(AnswerUtils.extractAnswerCode(identifier,
						this.getQuestion()));
				answer.setSuffix(AnswerUtils.extractSuffix(identifier));
				// The placeholder answer carries an empty correct value so the question context
				// has one answer to prepare even though no worker answered it.
				answer.setCorrectInputValue("");
				qctx.getAnswers().add(answer);
				questionsMap.put(identifier, qctx);
			}
		}

		// Each question context is prepared only after all of them are in place, in first-seen
		// order of the LinkedHashMap.
		this.answers.addAll(questionsMap.values());
		for (RuleQuestionContext q : this.answers) {
			q.prepareRuleContext();
		}
	}

	public void addApproved(RuleAssigmentContext context) {
		this.addApproved(context, true);
	}

	/**
	 * The feedback flag is written even when the assignment is already approved, so a repeat call
	 * changes the flag but leaves processed state and set order as they were.
	 */
	public void addApproved(RuleAssigmentContext context, boolean sendFeedback) {
		final AwsHitAssignment approvedAssignment = context.getAssignment();
		approvedAssignment.setSendFeedback(sendFeedback);
		if (!approvedAssignments.contains(approvedAssignment)) {
			this.approvedAssignments.add(approvedAssignment);
			context.setProcessed(true);
		}
	}

	/**
	 * Unlike approve and reject, reviewing leaves the send-feedback flag untouched.
	 */
	public void addReviewing(RuleAssigmentContext context) {
		if (!reviewingAssignments.contains(context.getAssignment())) {
			this.reviewingAssignments.add(context.getAssignment());
			context.setProcessed(true);
		}
	}

	public void addRejected(RuleAssigmentContext context) {
		this.addRejected(context, null, true);
	}

	public void addRejected(RuleAssigmentContext context, boolean sendFeedback) {
		this.addRejected(context, null, sendFeedback);
	}

	public void addRejected(RuleAssigmentContext context, String rejectReason) {
		this.addRejected(context, rejectReason, true);
	}

	/**
	 * A reason is stored only on the first rejection and only when not blank, so a blank reason
	 * keeps whatever reason the context already had.
	 */
	public void addRejected(RuleAssigmentContext context, String rejectReason, boolean sendFeedback) {
		final AwsHitAssignment rejectedAssignment = context.getAssignment();
		rejectedAssignment.setSendFeedback(sendFeedback);
		if (!rejectedAssignments.contains(rejectedAssignment)) {
			if (StringUtils.isNotBlank(rejectReason)) {
				context.setRejectReason(rejectReason);
			}
			this.rejectedAssignments.add(rejectedAssignment);
			context.setProcessed(true);
		}
	}

	/**
	 * Returns an empty list when there are no assignments or the id is blank. Retracted
	 * assignments are never included because retract removes them from assignments.
	 */
	public List<RuleAssigmentContext> getOtherAssignments(String nativeWorkerId) {
		List<RuleAssigmentContext> result = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(assignments) && StringUtils.isNotBlank(nativeWorkerId)) {
			for (RuleAssigmentContext assignment : assignments) {
				if (!nativeWorkerId.equals(assignment.getWorker().getNativeWorkerId())) {
					result.add(assignment);
				}
			}
		}
		return result;
	}

	public Set<String> getOtherNativeWorkerIds(String nativeWorkerId) {
		List<RuleAssigmentContext> otherAssignments = this.getOtherAssignments(nativeWorkerId);
		Set<String> nativeWorkerIds = new HashSet<String>();
		for (RuleAssigmentContext context : otherAssignments) {
			nativeWorkerIds.add(context.getNativeWorkerId());
		}
		return nativeWorkerIds;
	}

	/**
	 * Order matters: the context first leaves assignments, then each question context drops its
	 * answers and is updated in working memory so rules see the reduced sets. After that the
	 * assignment fact is retracted and this context is updated. The context is kept in
	 * removedAssignments, and assignmentSize is not decremented.
	 */
	public void retract(RuleAssigmentContext assignment) {
		this.assignments.remove(assignment);
		this.removedAssignments.add(assignment);

		FactHandle handle;

		for (RuleQuestionContext question : this.answers) {
			question.retract(assignment);
			handle = workingMemory.getFactHandle(question);
			workingMemory.update(handle, question);
		}

		handle = workingMemory.getFactHandle(assignment);
		workingMemory.retract(handle);

		handle = workingMemory.getFactHandle(this);
		workingMemory.update(handle, this);

		assignment.setRemoved(true);
	}

	/**
	 * Only records the answer string; it does not change the question context. It goes to the
	 * gold-neutral set when the question is gold with a known value, and to the neutral set
	 * otherwise.
	 */
	public void retractAnswer(RuleQuestionContext rqc, String answer) {
		if (rqc.isGoldQuestion() && rqc.getInAdvanceKnownValue() != null) {
			this.goldNeutralAnswers.add(answer);
		} else {
			this.neutralAnswers.add(answer);
		}
	}

	public Set<String> inAdvanceKnownValues() {
		Set<String> result = new HashSet<>();
		for (RuleQuestionContext rq : this.answers) {
			String inAdvanceKnownValue = rq.getInAdvanceKnownValue();
			String identifier = rq.getIdentifier();
			// The double negation reads as "gold question with a non-null known value".
			if (!(!rq.isGoldQuestion() || inAdvanceKnownValue == null)) {
				// Conditional gold values are kept whole. Other values are split with the field's
				// splitter and multivalue delimiter: if "a|b" splits on "|" into "a" and "b",
				// identifier "q" yields "q=a" and "q=b".
				if (AnswersUtil.isConditionalValue(inAdvanceKnownValue, this)) {
					result.add(identifier + "="
							+ inAdvanceKnownValue);
				} else {
					String answerDelimiter =
							AnswersUtil.getMultivalueAnswerDelimeter(
									identifier, this);
					IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(identifier, this.getQuestion());
					for (String atomInputFieldValue : AnswerUtils.splitAnswer(spliter, inAdvanceKnownValue,
							answerDelimiter)) {
						result.add(identifier + '='
								+ atomInputFieldValue);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same gold filter as inAdvanceKnownValues but always splits, with no
	 * conditional-value branch. Two question contexts with the same identifier leave only the
	 * later one's values.
	 */
	public Map<String, Set<String>> getGoldStatistics() {
		Map<String, Set<String>> result = new HashMap<>();

		for (RuleQuestionContext rq : this.answers) {
			String inAdvanceKnownValue = rq.getInAdvanceKnownValue();
			if (!rq.isGoldQuestion() || inAdvanceKnownValue == null) {
				continue;
			}
			String identifier = rq.getIdentifier();
			String delimiter = AnswersUtil
					.getMultivalueAnswerDelimeter(
							identifier, this);
			Set<String> values = new HashSet<>();
			IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(identifier, this.getQuestion());
			Collections.addAll(values, AnswerUtils
					.splitAnswer(spliter, inAdvanceKnownValue, delimiter));
			result.put(identifier, values);
		}

		return result;
	}

	public Set<String> gold() {
		return inAdvanceKnownValues();
	}

	/**
	 * Computed by RuleStatisticHelper over current assignments only, so retracted assignments no
	 * longer influence the majority.
	 */
	public Set<String> majority() {
		return RuleStatisticHelper.majorityAssignment(
				assignments, this);
	}

	public Set<String> majorityWithSqc() {
		// The SQC shortcut applies only when the rule enabled it, exactly one assignment remains
		// and the SQC context approved it; that assignment's own to-check answers then count as
		// the majority.
		if (isUseSqcRule() && assignments.size() == 1 && ruleSqcContext.isApprovedBySqc()) {
			Set<String> result = new HashSet<String>();
			AwsHitAssignment assignment = assignments.get(0).getAssignment();
			List<AwsHitAssignmentAnswer> awsHitAssignmentAnswers = assignment.getAnswersToCheck();
			for (AwsHitAssignmentAnswer answer : awsHitAssignmentAnswers) {
				String resultAnswerString = answer.getFormInputName() + "=" + answer.getFormInputValue();
				result.add(resultAnswerString);
			}
			return result;
		} else {
			return this.majority();
		}
	}

	public Set<String> majorityWithoutGold() {
		Set<String> result = majority();
		Set<String> gold = inAdvanceKnownValues();

		for (String goldValue : gold) {
			// Keeps the identifier before the first '=' and removes majority entries by prefix, so
			// gold on "q1" also removes an entry "q10=x".
			goldValue = goldValue.substring(0, goldValue.indexOf('='));
			Iterator<String> it = result.iterator();
			while (it.hasNext()) {
				String value = it.next();

				if (value.startsWith(goldValue)) {
					it.remove();
				}
			}
		}
		return result;
	}

	public Set<String> majorityWithoutNonAdjudicated() {
		Set<String> result = majority();
		for (String answer : this.getNonAdjudicatedAnswers()) {
			Iterator<String> it = result.iterator();
			while (it.hasNext()) {
				String value = it.next();
				// Every majority entry must contain '='. The name part is lowercased before the
				// suffix test: with NON_ADJUDICATED_FIELDS "notes", the normalized name is
				// "notes_tocheck", and "q5_Notes_toCheck=abc" is removed.
				value = value.substring(0, value.indexOf('='));
				if (value.toLowerCase().endsWith(answer)) {
					it.remove();
				}
			}
		}
		return result;
	}

	/**
	 * Same as count(answers, 100).
	 */
	public int count(Set<String> answers) {
		return this.count(answers, 100);
	}

	/**
	 * pctn and the fixed true flag are passed straight to RuleStatisticHelper together with the
	 * current assignments.
	 */
	public int count(Set<String> answers, int pctn) {
		return RuleStatisticHelper.countAssignmentWithAnswers(
				answers, assignments, pctn, this, true);
	}

	/**
	 * Counts how often value was given across all fields of the current assignments. Answers are
	 * first gathered into a LinkedHashSet, so equal answer objects count once.
	 */
	public int contains(String value) {
		int result = 0;

		Set<AwsHitAssignmentAnswer> answers =
				new LinkedHashSet<>();
		for (RuleAssigmentContext rac : assignments) {
			answers.addAll(rac.getAssignment().getAwsHitAssignmentAnswers());
		}
		Map<String, Map<String, Integer>> answerCount =
				RuleStatisticHelper.calculateStatisticMap(answers,
						null, this, true);
		for (Map.Entry<String, Map<String, Integer>> entry :
				answerCount.entrySet()) {
			String formInputFieldName = entry.getKey();
			Map<String, Integer> inputFieldAnswers = entry.getValue();
			for (Map.Entry<String, Integer> answerEntry : inputFieldAnswers
					.entrySet()) {
				String formInputValue = answerEntry.getKey();
				Integer count = answerEntry.getValue();

				// Each field's own comparator judges equality. Only the first stored value that
				// compares equal is counted per field, then the loop moves on: if field A holds
				// "x" twice and field B holds "x" once, the result is 3.
				if (this.getAnswerComparator(formInputFieldName).compare(
						formInputFieldName, formInputValue, value) == 0) {
					result += count;
					break;
				}
			}
		}
		return result;
	}

	public boolean isDisposeHit() {
		return disposeHit;
	}

	public void setDisposeHit(boolean disposeHit) {
		this.disposeHit = disposeHit;
	}

	public boolean isExtendHit() {
		return extendHit;
	}

	/**
	 * Turns extension on with the given count; the count is not range-checked.
	 */
	public void setExtendHit(int extendHitCount) {
		this.extendHit = true;
		this.extendHitCount = extendHitCount;
	}

	/**
	 * Resets the count to 1 even when extension is being turned off.
	 */
	public void setExtendHit(boolean extendHit) {
		this.extendHit = extendHit;
		this.extendHitCount = 1;
	}

	public boolean isQuestionReCalculationEnabled() {
		return questionReCalculationEnabled;
	}

	public void setQuestionReCalculationEnabled(
			boolean questionReCalculationEnabled) {
		this.questionReCalculationEnabled = questionReCalculationEnabled;
	}

	public Set<AwsHitAssignment> getApproved() {
		return approvedAssignments;
	}

	public void setApproved(Set<AwsHitAssignment> approved) {
		this.approvedAssignments = approved;
	}

	/**
	 * Reviewing does not count as processed here, although addReviewing marks the context
	 * processed.
	 */
	public boolean isProcessed(RuleAssigmentContext rac) {
		return this.approvedAssignments.contains(rac.getAssignment())
				|| this.rejectedAssignments.contains(rac.getAssignment());
	}

	public boolean isReviewing() {
		return reviewing;
	}

	public void setReviewing(boolean reviewing) {
		this.reviewing = reviewing;
	}

	/**
	 * Same flag as setReviewing.
	 */
	public void setModeration(boolean reviewing) {
		this.setReviewing(reviewing);
	}

	public void logExecutedRule(String rule) {
		this.executedRules.add("\n" + rule);
	}

	public void logExecutedRule(String rule, AwsHitQuestion ctx) {
		this.executedRules.add("\n" + rule + "{" + ctx + "}");
	}

	public void logExecutedRule(String rule, RuleQuestionContext ctx) {
		this.executedRules.add("\n" + rule + "{" + ctx + "}");
	}

	public void logExecutedRule(String rule, RuleAssigmentContext ctx) {
		this.executedRules
				.add("\n" + rule + "{" + ctx + "}: "
						+ ctx.getWorker().getNativeWorkerId());
		// Besides the shared trace, appends to the assignment's own appliedRules. The first entry
		// carries the worker id and later ones are joined with " ;\n" without it, so "R1" then
		// "R2" for worker w7 gives "R1: w7 ;\nR2".
		String v = ctx.getAssignment().getAppliedRules();
		ctx.getAssignment().setAppliedRules(
				v != null ? v + " ;\n" + rule : rule + ": "
						+ ctx.getWorker().getNativeWorkerId());
	}

	public void updateApprovedQuestion() {
		Set<AwsHitAssignmentAnswer> answers =
				new LinkedHashSet<>();
		for (RuleAssigmentContext rac : assignments) {
			answers.addAll(rac.getAssignment().getAwsHitAssignmentAnswers());
		}

		// Evaluated before the HIT's question list is cleared. The system items are added only for
		// a postponed decision on a HIT with an assignment count of 1.
		boolean isNeedToAddAssignmentId = hit.getAssigmentCount() == 1 && this.isPostponeDecision();
		// The HIT's questions are emptied before the converter reads this context, and the
		// converter's list then replaces this.questions.
		this.hit.getAwsHitQuestions().clear();
		List<AwsHitQuestion> result = AssignmentToQuestionConverter.getInstance().updateApprovedQuestion(
				this);
		for (AwsHitQuestion question : result) {
			if (isNeedToAddAssignmentId) {
				// With no HIT assignments the first element defaults to null and the system items
				// are skipped.
				AwsHitAssignment awsHitAssignment = Iterables.getFirst(this.hit.getAwsHitAssignments(), null);
				if (awsHitAssignment != null) {
					question.addAnswerItem("_sys_assignment_worker_id", String.valueOf(awsHitAssignment.getWorkerNativeId()), true, 1);
					question.addAnswerItem("_sys_assignment_id", String.valueOf(awsHitAssignment.getId()), true, 1);
					question.updateJsonAnswersFromItems();
				}
			}
			question.setHit(this.hit);
		}
		this.questions = result;
	}

	/**
	 * Clears the HIT's question list but appends to this.questions. It builds one REVIEWING
	 * question for each assignment that has not finished streaming, and it requires run to be set
	 * whenever a question is built.
	 */
	public void createAnswersByAssignments() {
		this.hit.getAwsHitQuestions().clear();
		for (RuleAssigmentContext assignmentContext : this.assignments) {
			if (assignmentContext.getAssignment().getStreamingStatus() != AssignmentStreamingStatus.STREAM_COMPLETED) {
				// Marking happens before the item id is searched, so an assignment with no numeric
				// identifier is still marked READY_TO_STREAM even though it produces no question.
				if (streamAssignment == AssignmentStreamingType.STREAM_BY_ASSIGNMENT) {
					assignmentContext.getAssignment().setStreamingStatus(AssignmentStreamingStatus.READY_TO_STREAM);
				}
				Long itemId = null;
				for (AwsHitAssignmentAnswer answer : assignmentContext.getAssignment().getAwsHitAssignmentAnswers()) {
					// The item id comes from the first answer whose identifier is all digits, as
					// StringUtils.isNumeric checks; a digit string too long for a long makes
					// parseLong throw NumberFormatException.
					if (StringUtils.isNotBlank(answer.getIdentifier()) && StringUtils.isNumeric(answer.getIdentifier())) {
						itemId = Long.parseLong(answer.getIdentifier());
						break;
					}
				}
				if (itemId != null) {
					AwsHitQuestion question = new AwsHitQuestion();
					question.setItemId(itemId);
					question.setAssignmentCount(1);
					question.setRunId(this.run.getId());
					question.setStatus(AwsHitQuestionStatus.REVIEWING);
					question.setAssignmentCount(1);
					for (AwsHitAssignmentAnswer assignmentAnswer : assignmentContext.getAssignment().getAwsHitAssignmentAnswers()) {
						// Answer items are keyed by the answer code with suffix taken from each
						// form input name; the assignment id and worker id follow as system items.
						String answerCode = AnswerUtils.extractAnswerCodeWithSuffix(assignmentAnswer.getFormInputName());
						question.addAnswerItem(answerCode, assignmentAnswer.getFormInputValue(), true, 1);
					}
					question.addAnswerItem("_sys_assignment_id", String.valueOf(assignmentContext.getAssignment().getId()), true, 1);
					question.addAnswerItem("_sys_assignment_worker_id", assignmentContext.getAssignment().getWorkerNativeId(), true, 1);
					question.updateJsonAnswersFromItems();
					question.setHit(this.hit);
					this.questions.add(question);
				}
			}
		}
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder(500);
		builder.append("\nADJUDICATION: ").append(rule.getName());

		MajorityType type = (MajorityType) properties.get(MAJORITY_TYPE);
		builder.append("\nMajorityType: ");
		builder.append(type).append(':')
				.append(properties.get(MAJORITY_VALUE));

		if (hit != null) {
			builder.append("\nHIT:").append(hit.getId());
		}

		if (sandboxInd) {
			builder.append("\tSandbox");
		}

		if (extendHit) {
			builder.append("\n\t Extended");
		}

		if (reviewing) {
			builder.append("\n\t Reviewing");
		}

		builder.append("\nAssignment: \n");
		List<RuleAssigmentContext> a = new ArrayList<>();
		a.addAll(assignments);
		a.addAll(removedAssignments);
		for (RuleAssigmentContext rCtx : a) {
			boolean isApproved = approvedAssignments.contains(rCtx
					.getAssignment());
			boolean isRejected = rejectedAssignments.contains(rCtx
					.getAssignment());

			builder.append("\tWorker: ").append(rCtx.getWorker().getNativeWorkerId())
					.append(isApproved ? ", Approved" : isRejected ? ", Rejected" : "")
					.append("; Answer: ")
					.append(new TreeSet<>(rCtx.getAssignment()
							.getValuesToCheckWithResult()))
					.append(removedAssignments.contains(rCtx) ? ", SKIPPED, " : "")
					.append(this.getblockedWorkerNativeIds().contains(rCtx.getWorker().getNativeWorkerId()) ? ", BLOCKED"
							: "").append(" Granted qualifications: ")
					.append(rCtx.getGrantedQualifications())
					.append(" Revoked qualifications: ")
					.append(rCtx.getRevokedQualifications())
					.append(" Bonus: ")
					.append(rCtx.getBonus() == null ? "-" : rCtx.getBonus()).append('\n');

		}

		// The majority is printed only when a run is set and is not a qualification run.
		if (getRun() != null && !getRun().isQualification()) {
			builder.append("MajorityAnswers: ").append(this.majority());
		}

		builder.append("\nRule Flow:").append(executedRules).append("\n\t");

		// Sorts the shared answers list, not a copy, so later iteration over answers sees
		// identifier order.
		Collections.sort(answers, new Comparator<RuleQuestionContext>() {
			@Override
			public int compare(RuleQuestionContext arg0, RuleQuestionContext arg1) {
				return arg0.getIdentifier().compareTo(arg1.getIdentifier());
			}
		});
		builder.append("\nAnswers: \n");
		for (RuleQuestionContext question : answers) {
			builder.append('\t').append(question).append('\n');
		}

		builder.append("\nStatistic: ");

		// This local set shadows the answers field from here to the end of the method.
		Set<AwsHitAssignmentAnswer> answers =
				new LinkedHashSet<>();
		for (RuleAssigmentContext rac : assignments) {
			answers.addAll(rac.getAssignment().getAwsHitAssignmentAnswers());
		}
		Map<String, Map<String, Integer>> answerCount =
				RuleStatisticHelper.calculateStatisticMap(answers,
						null, this, true);
		for (Map.Entry<String, Map<String, Integer>> entry :
				answerCount.entrySet()) {
			String formInputFieldName = entry.getKey();
			builder.append("\n\t").append(formInputFieldName).append(":[");
			Map<String, Integer> inputFieldAnswers = entry.getValue();
			for (Map.Entry<String, Integer> inputFieldAnswerEntry :
					inputFieldAnswers.entrySet()) {
				String formInputFieldKey = inputFieldAnswerEntry.getKey();
				Integer formInputFieldValue = inputFieldAnswerEntry.getValue();
				builder.append(formInputFieldKey).append(':')
						.append(formInputFieldValue).append(',');
			}
			// Drops the trailing comma, turning "f:[a:2,b:1," into "f:[a:2,b:1]". For a field with
			// no values it removes the '[' instead, giving "f:]".
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		}

		if (!previousAnswers.isEmpty()) {
			builder.append("\nPrevAnswers: ");
			for (Map.Entry<String, List<String>> previousAnswerEntry :
					previousAnswers.entrySet()) {
				String key = previousAnswerEntry.getKey();
				List<String> prevAnswers = previousAnswerEntry.getValue();
				builder.append("\n\t").append(key).append(':');
				for (String ans : prevAnswers) {
					// An answer with no entry in prevAnswerCount prints as "null".
					builder.append(ans).append(':')
							.append(prevAnswerCount.get(ans)).append(',');
				}
			}
		}

		if (!questions.isEmpty()) {
			builder.append("\nResults: ");
			for (AwsHitQuestion question : questions) {
				builder.append("\n\t").append(question);
			}
		}
		builder.append("\n---------------------------------------------------------------\n");
		return builder.toString();
	}

	public Map<String, Integer> getModifiedQualifications() {
		return modifiedQualifications;
	}

	public List<String> getRules() {
		return executedRules;
	}

	public List<RuleQuestionContext> getAnswers() {
		return answers;
	}

	public void setAnswers(List<RuleQuestionContext> answers) {
		this.answers = answers;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public AwsHit getHit() {
		return hit;
	}

	public void setHit(AwsHit hit) {
		this.hit = hit;
	}

	public boolean isSandboxInd() {
		return sandboxInd;
	}

	public void setSandboxInd(boolean sandboxInd) {
		this.sandboxInd = sandboxInd;
	}

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	/**
	 * @deprecated use {@link #getAssignments()}
	 */
	@Deprecated
	public List<RuleAssigmentContext> getAssigments() {
		return assignments;
	}

	/**
	 * Replaces the list without setting parents or updating assignmentSize.
	 */
	public void setAssigments(List<RuleAssigmentContext> assigments) {
		this.assignments = assigments;
	}

	public List<RuleAssigmentContext> getAssignments() {
		return assignments;
	}

	public Set<AwsHitAssignment> getRejected() {
		return rejectedAssignments;
	}

	public void setRejected(Set<AwsHitAssignment> rejected) {
		this.rejectedAssignments = rejected;
	}

	public int getExtendHitCount() {
		return extendHitCount;
	}

	public void setExtendHitCount(int extendHitCount) {
		this.extendHitCount = extendHitCount;
	}

	public Set<RuleAssigmentContext> getBlockedWorker() {
		return blockedWorker;
	}

	public void setBlockedWorker(Set<RuleAssigmentContext> blockedWorker) {
		this.blockedWorker = blockedWorker;
	}

	public void addBlockedWorker(RuleAssigmentContext rac) {
		this.blockedWorker.add(rac);
	}

	/**
	 * The reason is stored on the context before it is added; a context already in the set keeps
	 * its entry, but its reason is still overwritten.
	 */
	public void addBlockedWorker(RuleAssigmentContext rac, String blockReason) {
		rac.setBlockReason(blockReason);
		this.blockedWorker.add(rac);
	}

	/**
	 * @deprecated use {@link #getAssignmentSize()}.
	 */
	@Deprecated
	public int getInitialAssigmentSize() {
		return assignmentSize;
	}

	public int getAssignmentSize() {
		return assignmentSize;
	}

	public void setAssignmentSize(int assignmentSize) {
		this.assignmentSize = assignmentSize;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public boolean getInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public List<RuleAssigmentContext> getRemovedAssignments() {
		return removedAssignments;
	}

	public WorkerResponseStatistics getRunResponseTime() {
		return runResponseTime;
	}

	public void setRunResponseTime(WorkerResponseStatistics runResponseTime) {
		// Ignoring null keeps the non-null default, as do the three statistics setters below.
		if (runResponseTime != null)
			this.runResponseTime = runResponseTime;
	}

	public WorkerResponseStatistics getCampaignResponseTime() {
		return campaignResponseTime;
	}

	public void setCampaignResponseTime(
			WorkerResponseStatistics campaignResponseTime) {
		if (campaignResponseTime != null)
			this.campaignResponseTime = campaignResponseTime;
	}

	public RelativeRankStatistics getRunRelativeRank() {
		return runRelativeRank;
	}

	public void setRunRelativeRank(RelativeRankStatistics runRelativeRank) {
		if (runRelativeRank != null)
			this.runRelativeRank = runRelativeRank;
	}

	public RelativeRankStatistics getCampaignRelativeRank() {
		return campaignRelativeRank;
	}

	public void setCampaignRelativeRank(
			RelativeRankStatistics campaignRelativeRank) {
		if (campaignRelativeRank != null)
			this.campaignRelativeRank = campaignRelativeRank;
	}

	/**
	 * Returns null when no current or retracted context matches the worker.
	 */
	public AwsHitAssignment getAwsHitAssignment(String workerId) {
		RuleAssigmentContext assigmentContext = getAssignmentContext(workerId);
		if (assigmentContext != null) {
			return assigmentContext.getAssignment();
		} else {
			return null;
		}
	}

	/**
	 * Current assignments are searched before retracted ones, and the first match wins in each
	 * list.
	 */
	public RuleAssigmentContext getAssignmentContext(String workerId) {
		for (RuleAssigmentContext assignment : this.assignments) {
			if (assignment.getWorker().getNativeWorkerId().equals(workerId)) {
				return assignment;
			}
		}

		for (RuleAssigmentContext assignment : this.removedAssignments) {
			if (assignment.getWorker().getNativeWorkerId().equals(workerId)) {
				return assignment;
			}
		}

		return null;
	}

	public Set<String> getGoldNeutralAnswers() {
		return this.goldNeutralAnswers;
	}

	public void setGoldNeutralAnswers(Set<String> goldNeutralAnswers) {
		this.goldNeutralAnswers = goldNeutralAnswers;
	}

	public Set<String> getNeutralAnswers() {
		return this.neutralAnswers;
	}

	public void setNeutralAnswers(Set<String> neutralAnswers) {
		this.neutralAnswers = neutralAnswers;
	}

	public void addNeutralAnswer(String value) {
		this.neutralAnswers.add(value);
	}

	public void addGoldNeutralAnswer(String value) {
		this.goldNeutralAnswers.add(value);
	}

	public int getExtendHitTime() {
		return extendHitTime;
	}

	public void setExtendHitTime(int extendHitTime) {
		this.extendHitTime = extendHitTime;
	}

	public IAnswerComparator getAnswerComparator() {
		return answerComparator;
	}

	public void setAnswerComparator(IAnswerComparator answerComparator) {
		this.answerComparator = answerComparator;
	}

	/**
	 * Lookup order is: lowercased full input name, lowercased answer code, the type of the code,
	 * and for codes ending "_tagged" the type of the part before "_tagged". A null name or no
	 * match returns the default comparator; "addr_tagged" with no entries falls back to the type
	 * of "addr".
	 */
	@Override
	public IAnswerComparator getAnswerComparator(String formInputName) {
		IAnswerComparator result = null;

		if (formInputName != null) {
			String answerCode = AnswerUtils.extractAnswerCode(formInputName);

			result = this.answerComparators.get(formInputName.toLowerCase());
			if (result == null) {
				result = this.answerComparators.get(answerCode.toLowerCase());
			}
			if (result == null) {
				result = this.getAnswerTypeComparator(getAnswerType(answerCode));
			}
			if (result == null && answerCode.endsWith("_tagged")) {
				result = this.getAnswerTypeComparator(getAnswerType(answerCode.substring(0, answerCode.indexOf("_tagged"))));
			}
		}

		return result == null ? this.getAnswerComparator() : result;
	}

	public Map<String, IAnswerComparator> getAnswerComparators() {
		// Returns a snapshot. ImmutableMap.copyOf rejects null values, so this throws if a null
		// comparator was registered.
		return ImmutableMap.copyOf(answerComparators);
	}

	public IAnswerComparator getAnswerTypeComparator(String answerType) {
		IAnswerComparator result = null;

		if (answerType != null) {
			result = this.answerTypeComparators.get(answerType);
		}

		return result;
	}

	public void addAnswerComparator(String inputName,
									IAnswerComparator comparator) {
		if (inputName != null) {
			// Keys are lowercased, so name lookups ignore case. A null name is ignored, and a null
			// comparator behaves like a missing entry during lookup.
			answerComparators.put(inputName.toLowerCase(), comparator);
		}
	}

	public void addAnswerTypeComparator(String answerType,
										IAnswerComparator comparator) {
		// Keys are stored as given and matched case-sensitively; an entry for a seeded type
		// replaces the default comparator.
		if (answerType != null) {
			answerTypeComparators.put(answerType, comparator);
		}
	}

	public Map<String, List<String>> getPreviousAnswers() {
		return previousAnswers;
	}

	public void setPreviousAnswers(Map<String, List<String>> previousAnswers) {
		this.previousAnswers = previousAnswers;
	}

	public Map<String, Multimap<String, String>> getPreviousAnswerWorkers() {
		return previousAnswerWorkers;
	}

	public void setPreviousAnswerWorkers(Map<String, Multimap<String, String>> previousAnswerWorkers) {
		this.previousAnswerWorkers = previousAnswerWorkers;
	}

	public Map<String, Integer> getPrevAnswerCount() {
		return prevAnswerCount;
	}

	public void setPrevAnswerCount(Map<String, Integer> prevAnswerCount) {
		this.prevAnswerCount = prevAnswerCount;
	}

	public Map<String, Integer> getPrevAssignmentCount() {
		return prevAssignmentCount;
	}

	public void setPrevAssignmentCount(Map<String, Integer> prevAssignmentCount) {
		this.prevAssignmentCount = prevAssignmentCount;
	}

	public Map<String, String> getPrevApprovedAnswers() {
		return prevApprovedAnswers;
	}

	public void setPrevApprovedAnswers(Map<String, String> prevApprovedAnswers) {
		this.prevApprovedAnswers = prevApprovedAnswers;
	}

	/**
	 * Returns the AwsHitQuestion results, whereas getQuestions returns the RuleQuestionContext
	 * list.
	 */
	public List<AwsHitQuestion> getHitQuestions() {
		return this.questions;
	}

	public List<RuleQuestionContext> getQuestions() {
		return this.getAnswers();
	}

	public Set<String> getPrevWorkers() {
		return this.prevWorkers;
	}

	/**
	 * Any null or empty argument makes this a no-op. Each worker's key is its id, '=' and the
	 * qualification UUID.
	 */
	public void modifyWorkersQualification(List<String> workerIds, Integer deltaScore, String qualificationUUID) {
		if (workerIds == null || workerIds.isEmpty() || deltaScore == null || qualificationUUID == null) {
			return;
		}
		for (String workerId : workerIds) {
			this.modifiedQualifications.put(workerId + '=' + qualificationUUID, deltaScore);
		}
	}

	/**
	 * Keeps each question whose lowercased identifier does not end with any normalized
	 * non-adjudicated name.
	 */
	public List<RuleQuestionContext> getQuestionsWithoutNonAdjudicated() {
		List<RuleQuestionContext> result = new ArrayList<>();
		Collection<String> answers = getNonAdjudicatedAnswers();
		for (RuleQuestionContext value : this.getAnswers()) {
			boolean found = false;
			for (String answer : answers) {
				if (value.getIdentifier().toLowerCase().endsWith(answer)) {
					found = true;
				}
			}
			if (!found) {
				result.add(value);
			}
		}

		return result;
	}

	/**
	 * Both NON_ADJUDICATED_FIELDS and its delimiter must be present in the properties map; the
	 * constructor seeds them, but setProperties can replace the map without them.
	 */
	public Collection<String> getNonAdjudicatedAnswers() {
		return this.normalizeAnswersNames(
				splitByDelimiter(properties.get(NON_ADJUDICATED_FIELDS).toString()));
	}

	public String getAccuracyBasedQualificationUuid() {
		return accuracyBasedQualificationUuid;
	}

	public void setAccuracyBasedQualificationUuid(String accuracyBasedQualificationUuid) {
		this.accuracyBasedQualificationUuid = accuracyBasedQualificationUuid;
	}

	/**
	 * The supplier result is cached, so later supplier changes have no effect once a set has been
	 * obtained.
	 */
	public Set<QualificationRequirement> getQualificationRequirements(){
		if (qualificationRequirements == null) {
			qualificationRequirements = qualReqSupplier.get();
		}
		return qualificationRequirements;
	}

	public void setQualificationRequirements(Set<QualificationRequirement> qualificationRequirements){
		this.qualificationRequirements = qualificationRequirements;
	}

	public void setQualificationRequirementsSupplier(Supplier<Set<QualificationRequirement>> qualReqSupplier){
		this.qualReqSupplier = qualReqSupplier;
	}

	public Set<AwsHitAssignment> getApprovedAssignments() {
		return approvedAssignments;
	}

	public void setApprovedAssignments(Set<AwsHitAssignment> approvedAssignments) {
		this.approvedAssignments = approvedAssignments;
	}

	public Set<AwsHitAssignment> getReviewingAssignments() {
		return reviewingAssignments;
	}

	public void setReviewingAssignments(Set<AwsHitAssignment> reviewingAssignments) {
		this.reviewingAssignments = reviewingAssignments;
	}

	public Set<AwsHitAssignment> getRejectedAssignments() {
		return rejectedAssignments;
	}

	public void setRejectedAssignments(Set<AwsHitAssignment> rejectedAssignments) {
		this.rejectedAssignments = rejectedAssignments;
	}

	public List<AwsHitQuestion> getModerationQuestion() {
		return moderationQuestion;
	}

	public void setModerationQuestion(List<AwsHitQuestion> moderationQuestion) {
		this.moderationQuestion = moderationQuestion;
	}

	public Set<String> getRetractedWorkerIds() {
		return retractedWorkerIds;
	}

	public void setRetractedWorkerIds(Set<String> retractedWorkerIds) {
		this.retractedWorkerIds = retractedWorkerIds;
	}

	/**
	 * Stores specific assignment for retraction
	 *
	 * @param workerNativeId A
	 *                       {@link AwsHitAssignment#getWorkerNativeId()
	 *                       native working id}
	 */
	public void retractAssignment(String workerNativeId) {
		// The worker must have a current or retracted context; otherwise getAwsHitAssignment
		// returns null and the next line throws.
		AwsHitAssignment assignment = getAwsHitAssignment(workerNativeId);
		this.retractedWorkerAssignments.put(workerNativeId,
				assignment.getAssignmentId());
	}

	public void retractRound(String workerNativeId) {
		this.retractedWorkerForRound.add(workerNativeId);
	}

	/**
	 * Stores worker for retraction
	 *
	 * @param workerNativeId A
	 *                       {@link AwsHitAssignment#getWorkerNativeId()
	 *                       native working id}
	 */
	public void retractWorker(String workerNativeId) {
		this.retractedWorkerIds.add(workerNativeId);
	}

	public Map<String, String> getRetractedWorkerAssignments() {
		return this.retractedWorkerAssignments;
	}

	public Set<String> getRetractedWorkersForRound() {
		return this.retractedWorkerForRound;
	}

	/**
	 * A linear scan with equals, giving the same answer as contains on the set for a non-null id.
	 */
	public boolean isRoundRetracted(String workerNativeId) {
		for (String retractedWorkerId : this.retractedWorkerForRound) {
			if (retractedWorkerId.equals(workerNativeId)) {
				return true;
			}
		}
		return false;
	}

	public int getTotalAssignmentCount() {
		return totalAssignmentCount;
	}

	public void setTotalAssignmentCount(int totalAssignmentCount) {
		this.totalAssignmentCount = totalAssignmentCount;
	}

	public Map<String, IAnswerComparator> getAnswerTypeComparators() {
		return answerTypeComparators;
	}

	/**
	 * @return returns available worker confidences collected from rules
	 */
	public Map<String, Map<String, Double>> getWorkerConfidences() {
		return workerConfidences;
	}

	public void setWorkerConfidences(
			Map<String, Map<String, Double>> workerConfidences) {
		this.workerConfidences = workerConfidences;
	}

	/**
	 * @return worker confidence data as table
	 */
	public Table<String, String, Double> getWorkerConfidencesTable() {
		return workerConfidencesTable;
	}

	public void setWorkerConfidencesTable(
			Table<String, String, Double> workerConfidencesTable) {
		this.workerConfidencesTable = workerConfidencesTable;
	}

	public AssignmentStreamingType getStreamAssignment() {
		return streamAssignment;
	}

	/**
	 * Passing false also clears STREAM_BY_ASSIGNMENT back to NONE.
	 */
	public void setSplitByAssignment(boolean splitByAssignment) {
		this.streamAssignment = splitByAssignment ? AssignmentStreamingType.SPLIT_BY_ASSIGNMENT : AssignmentStreamingType.NONE;
	}

	public void streamByAssignment() {
		this.streamAssignment = AssignmentStreamingType.STREAM_BY_ASSIGNMENT;
	}

	public int getCompleteHitCount() {
		return completeHitCount;
	}

	public void setCompleteHitCount(int completeHitCount) {
		this.completeHitCount = completeHitCount;
	}

	/**
	 * Covers current assignments only; retracted workers are left out.
	 */
	public Set<String> getNativeWorkerIds() {
		Set<String> nativeWorkerIds = new HashSet<>();
		for (RuleAssigmentContext assigmentContext : assignments) {
			nativeWorkerIds.add(assigmentContext.getWorker().getNativeWorkerId());
		}
		return nativeWorkerIds;
	}

	public void postponeDecision() {
		this.postponeDecision = true;
	}

	public boolean isPostponeDecision() {
		return postponeDecision;
	}

	public boolean isNeedSqcInspection(RuleAssigmentContext context) {
		// TARGET_QUALITY has no default, so it is passed as null unless set; a value that is not
		// an Integer makes the cast throw.
		return ruleSqcContext.isNeedInspect(context, (Integer) properties.get(TARGET_QUALITY));
	}

	public RuleSqcContext getRuleSqcContext() {
		return ruleSqcContext;
	}

	public boolean isUseSqcRule() {
		return useSqcRule;
	}

	public void setUseSqcRule(boolean useSqcRule) {
		this.useSqcRule = useSqcRule;
	}

	/**
	 * Needs both the fitness service and the HIT set beforehand; the result replaces any earlier
	 * fitness info.
	 */
	public void loadWorkerFitnessData(double aql) {
		this.workerFitnessInfo = this.workerFitnessService.getWorkerFitnessData(this.getHit(), aql);
	}

	public void setWorkerFitnessService(IWorkerFitnessService workerFitnessService) {
		this.workerFitnessService = workerFitnessService;
	}

	public WorkerFitnessInfo getWorkerFitnessInfo() {
		return this.workerFitnessInfo;
	}

	public void setDataItems(List<HitSubmissionDataItem> dataItems) {
		this.dataItems = dataItems;
	}

	public List<HitSubmissionDataItem> getDataItems() {
		return this.dataItems;
	}

	/**
	 * Returns an empty set when no worker is blocked.
	 */
	private Set<String> getblockedWorkerNativeIds() {
		Set<String> blockedWorkerIds = new HashSet<String>();
		if (CollectionUtils.isNotEmpty(this.blockedWorker)) {
			for (RuleAssigmentContext rac : this.blockedWorker) {
				blockedWorkerIds.add(rac.getWorker().getNativeWorkerId());
			}
		}
		return blockedWorkerIds;
	}

	/**
	 * Drops blank entries, trims, lowercases and appends "_tocheck" when missing: " Notes " and
	 * "Notes_toCheck" both become "notes_tocheck".
	 */
	private Collection<String> normalizeAnswersNames(Collection<String> answers) {
		Collection<String> result = new ArrayList<>();

		for (String answer : answers) {
			if (StringUtils.isNotBlank(answer)) {
				String resultAnswer = answer.trim().toLowerCase();
				if (!resultAnswer.endsWith("_toCheck".toLowerCase())) {
					resultAnswer = resultAnswer + "_toCheck".toLowerCase();
				}
				result.add(resultAnswer);
			}
		}

		return result;
	}

	/**
	 * The type is resolved against the current Question, so it depends on setQuestion having been
	 * called.
	 */
	private String getAnswerType(String answerCode) {
		return AnswersUtil.getAnswerTypeCodeString(answerCode, this.question);
	}

	private Collection<String> splitByDelimiter(String delimitedString) {
		// A null string is treated as empty, which splits to [""]; normalizeAnswersNames then
		// drops that blank.
		delimitedString = delimitedString != null ? delimitedString : "";
		final String delimiter = properties.get(NON_ADJUDICATED_FIELDS_DELIMITER).toString();
		// String.split treats the delimiter as a regular expression, so delimiters such as "|" or
		// "." need escaping in the property. Arrays.asList returns a fixed-size list.
		return Arrays.asList(delimitedString.split(delimiter));
	}

}
