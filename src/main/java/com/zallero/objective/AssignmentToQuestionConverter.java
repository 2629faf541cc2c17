/*
 * Builds AwsHitQuestion objects, one per data item id, from a hit's worker assignments and input
 * data items. Each question gets a question item per form field, and each item gets answer items
 * for the field's values. updateApprovedQuestion is the main path. It flattens all assignment
 * answers and counts values per field through RuleStatisticHelper. It then flags values that match
 * an approved answer or the best fitness result, adds not-to-check fields, aggregates information
 * extraction fields, and finally reorders items and refreshes status, results and JSON.
 * updateQuestionWithoutAnswers handles hits with no assignments by copying each data item's input
 * values into its question and attaching that question to the hit.
 */
package com.zallero.objective;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.objective.model.RuleAssigmentContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleQuestionContext;
import com.zallero.objective.model.RuleStatisticHelper;
import com.zallero.objective.model.worker.fitness.AssignmentResult;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.AwsHitQuestionUtils;
import com.zallero.requester.util.EncryptionUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.zallero.requester.util.extraction.TextAggregationProcessor;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentToQuestionConverter {
  private static final Logger logger = LoggerFactory.getLogger(AssignmentToQuestionConverter.class);
  /**
   * Shared instance; every field is static final and all working maps are created inside each
   * call, so the instance carries no state from one call to the next.
   */
  private static final AssignmentToQuestionConverter instance = new AssignmentToQuestionConverter();
  /**
   * Both suffixes are lower case because they are matched against lowercased field names in
   * includeConfidenceForNotToCheckField.
   */
  private static final String[] INCLUDE_SUFFIXES = new String[] {"labels", "_skipCheck".toLowerCase()};
  private static final String MULTIVALUE_SEPARATOR = "|";
  /**
   * The pipe is escaped because String.split takes a regex, where an unescaped | is the
   * alternation operator.
   */
  private static final String MULTIVALUE_SPLIT_REGEX = "\\" + MULTIVALUE_SEPARATOR;
  /**
   * Despite the name, this is tested with endsWith in getIeSubAnswerCodes, both alone and followed
   * by "_toCheck".
   */
  private static final String CONSTANT_PREFIX = "_constant";

  public static AssignmentToQuestionConverter getInstance() {
    return instance;
  }

  public void updateQuestionWithoutAnswers(RuleContext rc) {
    // The hit is mutated below: each built question is appended to its question list.
    AwsHit hit = rc.getHit();

    Map<Long, AwsHitQuestion> questionMap = new HashMap<Long, AwsHitQuestion>();
    // Keyed by data item id so each question can find its own input item later; if two items share
    // an id, the later one wins.
    Map<Long, HitSubmissionDataItem> itemIndex = Maps.newHashMap();
    for (HitSubmissionDataItem dataItem: rc.getDataItems()) {
      Long questionId = dataItem.getId();
      // The returned question is ignored here; the call only registers it in questionMap, so
      // duplicate ids yield a single question.
      getOrCreateAwsHitQuestion(questionMap, questionId, rc);
      itemIndex.put(questionId, dataItem);
    }
    for (AwsHitQuestion question: questionMap.values()) {
      question.updateStatus();
      if (hit.isExpired()) {
        logger.debug("Marked question for hit #{} as expired", hit.getId());
        question.setStatus(AwsHitQuestionStatus.EXPIRED_WITHOUT_ASSIGNMENTS);
      }
      else {
        // A fresh exception is passed only so the log records a stack trace; the question keeps
        // the status set by updateStatus and is still attached to the hit.
        logger.error("Not expired hit without assignments #{}", hit.getId(), new RuntimeException());
      }
      // Must run before insertInputData, which reads question.getHit() for its debug log.
      question.setHit(hit);
      question.sortResults();
      hit.getAwsHitQuestions().add(question);
      // getItemId was set to the same id used as this map's key in getOrCreateAwsHitQuestion, so
      // the lookup finds the item the question was created from.
      HitSubmissionDataItem inputItem = itemIndex.get(question.getItemId());
      if (inputItem.isMarkedGold()
       || inputItem.getType() == ContentItemSourceEnum.ADDITIONAL) {
        question.setGold(true);
      }
      insertInputData(question, inputItem);
      question.updateJsonAnswersFromItems();
    }
  }

  public List<AwsHitQuestion> updateApprovedQuestion(RuleContext rc) {
    // All answers from every assignment in the context, in assignment order; this list feeds the
    // size, statistic, not-to-check and information extraction steps below.
    List<AwsHitAssignmentAnswer> answers = extractAnswers(rc);
    Map<String, Integer> answerSize = calculateMaxNumberAnswerPerInputField(answers, rc);
    Map<String, String> approvedAnswers = extractApprovedAnswers(rc);
    Map<Long, AwsHitQuestion> questionMap = new HashMap<Long, AwsHitQuestion>();
    // Maps each form field name to a map from answer value to how many times it was given; the
    // counts later become answer item confidence.
    Map<String, Map<String, Integer>> answerCount = RuleStatisticHelper.calculateStatisticMap(answers, null, rc, true);
    for (Map.Entry<String, Map<String, Integer>> entry: answerCount.entrySet()) {
      String formFieldInputName = entry.getKey();
      Map<String, Integer> answerCounts = entry.getValue();
      // The question id is the text before the first underscore, e.g. "42_color" gives "42"; a
      // name with no underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
      String questionId = formFieldInputName.substring(0, formFieldInputName.indexOf('_'));
      AwsHitQuestion question = getOrCreateAwsHitQuestion(questionMap, Long.parseLong(questionId), rc);
      int maxAnswerSize = getMaxAnswerSize(answerSize, formFieldInputName);
      // Total is the current assignments plus those counted earlier for this question, e.g. 3 now
      // and 2 before gives 5.
      int questionAssignmentsTotal = rc.getAssignments().size() + prevAnswersCount(questionId, rc);

      final IAnswerComparator answerComparator = rc.getAnswerComparator(formFieldInputName);
      boolean questionAnswerApproved = approvedAnswers.containsKey(formFieldInputName);
      // Approved field: only worker values that match one of the approved parts are flagged as
      // correct; the others are added unflagged.
      if (questionAnswerApproved) {
        String approvedFormFieldInputValue = approvedAnswers.get(formFieldInputName);
        String[] strings;
        // Multi-value approved answers are split with the field's splitter and delimiter so each
        // part can be matched on its own.
        if (AnswersUtil.isMultiValueAnswer(formFieldInputName, rc)) {
          String delimiter = AnswersUtil.getMultivalueAnswerDelimeter(formFieldInputName, rc);
          final IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(formFieldInputName, rc.getQuestion());
          strings = AnswerUtils.splitAnswer(spliter, approvedFormFieldInputValue, delimiter);
        }
        else {
          strings = new String[] {approvedFormFieldInputValue};
        }

        Set<String> app = new HashSet<String>();
          // For each worker value, the first approved part that the comparator calls equal adds
          // that value with status true and records it in app; the break stops one value from
          // being added once per matching part.
          for (String v: answerCounts.keySet())
              for (String approvedAtomInputFieldValue: strings)
                  if (answerComparator.compare(formFieldInputName, v, approvedAtomInputFieldValue) == 0){
                      // createQuestionItem reuses an existing item for this field, so the status
                      // passed by whichever call creates the item first is the one it keeps.
                      AwsHitQuestionItem ans = createQuestionItem(question, formFieldInputName, true, maxAnswerSize, questionAssignmentsTotal);
                      addAnswerItem(rc, answerCounts, v, true, ans);
                      app.add(v);
                      break;
                  }

        for (String answer: answerCounts.keySet()){
            if (!app.contains(answer)){
                AwsHitQuestionItem ans = createQuestionItem(question, formFieldInputName, false, maxAnswerSize, questionAssignmentsTotal);
                // The value added is the first key in iteration order that compares equal to the
                // unmatched answer, which may be the answer itself or an equivalent value seen
                // earlier.
                for (String v: answerCounts.keySet()){
                    if (answerComparator.compare(formFieldInputName, v, answer) == 0){
                        addAnswerItem(rc, answerCounts, v, false, ans);
                        break;
                    }
                }
            }
        }
      }
      else {
        // No approved answer: every value is added, and the item status only reflects whether the
        // field name ends with a non-adjudicated suffix.
        for (String answer: answerCounts.keySet()) {
            final boolean status = isNonAdjudicatedField(formFieldInputName, rc);
            AwsHitQuestionItem ans = createQuestionItem(question, formFieldInputName, status, maxAnswerSize, questionAssignmentsTotal);
            for (String v: answerCounts.keySet()) {
                if (answerComparator.compare(formFieldInputName, v, answer) == 0) {
                    int confidence = calculateAnswerConfidence(rc, answerCounts, v);
                    boolean itemStatus = false;
                    // Builds the key used by the best fitness results: the field name with "_"
                    // plus its code-with-suffix removed, then a colon and the bare answer code.
                    String code = formFieldInputName.replace("_" + AnswerUtils.extractAnswerCodeWithSuffix(formFieldInputName), "") + ":" + AnswerUtils.extractAnswerCode(formFieldInputName);
                    if (rc.getWorkerFitnessInfo() != null){
                        AssignmentResult bestAssignemtn = rc.getWorkerFitnessInfo().getBestAceResults().get(code);
                        if (bestAssignemtn != null){
                            // A value is flagged true only when it equals, ignoring case, the
                            // value the best-scoring assignment gave for this code; without
                            // fitness info, or without a result for the code, it stays false.
                            if (bestAssignemtn.getFieldByFullAnswerCode(code).getAnswerValue().equalsIgnoreCase(v)){
                                itemStatus = true;
                            }
                        }
                    }
                    ans.addAnswerItem(v, itemStatus, confidence);
                    break;
                }
            }
        }
      }
    }
    // Runs after the to-check items exist, so not-to-check answers can attach to items already
    // created under a matching normalized name.
    processNotToCheckFields(answers, questionMap, rc);
    // Runs after the not-to-check step because it overwrites values of items created there as well
    // as the ones created above.
    processInformationExtractionAnswers(answers, questionMap);
    for (AwsHitQuestion question : questionMap.values()) {
      if (question.getHit() != null)
          logger.debug("Status update for approved question of hit #{}", question.getHit().getId());
      question.updateStatus();
      question.sortResults();
      // Reorders items before updateJsonAnswersFromItems, which runs last for each question.
      sortQuestionItems(question, rc);
      question.updateJsonAnswersFromItems();
    }
    return new ArrayList<AwsHitQuestion>(questionMap.values());
  }


/**
 * Rebuilds the item list in three groups: items whose answer code names an input column, then
 * items that match neither group, then items whose code is one of the question's answer codes.
 * Each group keeps the items' existing relative order. An item that matches both an input column
 * and an answer code lands in the input group, because input items are taken out of the list
 * first.
 */
private void sortQuestionItems(AwsHitQuestion hitQuestion, RuleContext context) {
        context.getHit();
        List<String> originalColumns = getHitSubmissionDataItemsCodes(context.getDataItems());
        List<AwsHitQuestionItem> items = hitQuestion.getQuestionItems();
        List<AwsHitQuestionItem> sortedInputItems = getSortedInputItems(originalColumns, items);
        Question question = context.getQuestion();
        List<AwsHitQuestionItem> sortedOutputItems = getSortedOutputItems(items, question);
        // After both extractions, only items that matched neither group are left in items.
        sortedInputItems.addAll(items);//appends remaining items
        items.clear();
        items.addAll(sortedInputItems);
        items.addAll(sortedOutputItems);
    }

    private List<String> getHitSubmissionDataItemsCodes(List<HitSubmissionDataItem> dataItems) {
        List<String> originalColumns = new ArrayList<String>();
        // Column names come only from the first data item, so an empty list throws
        // IndexOutOfBoundsException; all items are taken to share those columns.
        HitSubmissionDataItem dataItem = dataItems.get(0);
        List<HitSubmissionDataItemValue> rows = dataItem.getValues();
        for (HitSubmissionDataItemValue row : rows) {
            originalColumns.add(row.getName());
        }
        return originalColumns;
    }

    private List<AwsHitQuestionItem> getSortedOutputItems(List<AwsHitQuestionItem> items, Question question) {
        List<AwsHitQuestionItem> sortedOutputItems = new ArrayList<AwsHitQuestionItem>();
        for (Iterator<AwsHitQuestionItem> it = items.iterator(); it.hasNext();) {
            AwsHitQuestionItem item = it.next();
            String code = AnswerUtils.extractAnswerCode(item.getFormInputName());
            for (Answer answer : question.getAnswers()) {
                if (code.equals(answer.getAnswerCode())) {
                    sortedOutputItems.add(item);
                    // Removing through the iterator shrinks the caller's list, which
                    // sortQuestionItems relies on to know which items are left.
                    it.remove();
                }
            }
        }
        return sortedOutputItems;
    }

    private List<AwsHitQuestionItem> getSortedInputItems(List<String> originalColumns, List<AwsHitQuestionItem> items) {
        List<AwsHitQuestionItem> sortedItems = new ArrayList<AwsHitQuestionItem>();
        for (Iterator<AwsHitQuestionItem> it = items.iterator(); it.hasNext();) {
            AwsHitQuestionItem item = it.next();
            String code = AnswerUtils.extractAnswerCode(item.getFormInputName());
            for (String originalColumn : originalColumns) {
                if (code.equals(originalColumn)) {
                    sortedItems.add(item);
                    // Removing through the iterator is what keeps input items out of the output
                    // pass and the leftover group.
                    it.remove();
                }
            }
        }
        return sortedItems;
    }

    /**
     * Aggregates information extraction answers, i.e. fields ending with
     * _tagged_toCheck or _tagged_skipCheck.
     * @param answers
     * @param questionMap
     */
    private void processInformationExtractionAnswers(List<AwsHitAssignmentAnswer> answers,
            Map<Long, AwsHitQuestion> questionMap) {
        // Values are pooled under the extracted answer code across all answers, so values from
        // every question sharing a code are aggregated together.
        Map<String, List<String>> ieAnswers = getIeAnswers(answers);
        // The sub-answer codes passed to the aggregator include codes of _tagged_skipCheck fields,
        // since only _tagged_toCheck and the constant suffixes are excluded.
        Set<String> answerCodes = getIeSubAnswerCodes(answers);
        for (Map.Entry<String, List<String>> answersEntry : ieAnswers.entrySet()) {
            for (AwsHitQuestion question : questionMap.values()) {
                Collection<AwsHitQuestionItem> awsHitQuestionItems = question.getQuestionItems();
                for (AwsHitQuestionItem awsHitQuestionItem : awsHitQuestionItems) {
                    String ieAnswerCode = answersEntry.getKey();
                    // Items are matched on the code extracted from the field name, so every
                    // question holding an item with this code receives the same aggregated text.
                    String itemAnswerCode = AnswerUtils.extractAnswerCode(awsHitQuestionItem.getFieldName());
                    if (ieAnswerCode.equals(itemAnswerCode)) {
                        List<String> documentsToProcess = new ArrayList<String>();
                        List<String> answersEntryValues = answersEntry.getValue();
                        for (String document : answersEntryValues) {
                            if (document.contains(MULTIVALUE_SEPARATOR)) {
                                // multi-value document: aggregate its parts first
                                documentsToProcess.add(TextAggregationProcessor.process(
                                        Arrays.asList(document.split(MULTIVALUE_SPLIT_REGEX)), answerCodes, false));
                            }
                            else {
                               documentsToProcess.add(document);
                            }
                        }
                        // Final pass combines the single documents with the pre-aggregated
                        // multi-value ones into one text.
                        String aggregatedText = TextAggregationProcessor.process(documentsToProcess, answerCodes);
                        updateAwsHitQuestionItem(awsHitQuestionItem, aggregatedText);
                    }
                }
            }
        }
    }

    /**
     * Keys keep first-seen order through the LinkedHashMap; each list holds the raw values in
     * answer order, duplicates included.
     */
    private Map<String, List<String>> getIeAnswers(List<AwsHitAssignmentAnswer> answers) {
        Map<String, List<String>> workersAnswers = new LinkedHashMap<String, List<String>>();
        for (AwsHitAssignmentAnswer answer : answers) {
            String answerCode = answer.getFormInputName();
            String extractAnswerCode = AnswerUtils.extractAnswerCode(answerCode);
            if (answerCode != null && (answerCode.endsWith("_tagged_toCheck")
                    || answerCode.endsWith("_tagged_skipCheck"))) {
                List<String> inputValues = workersAnswers.get(extractAnswerCode);
                if (inputValues == null) {
                    inputValues = new ArrayList<String>();
                    workersAnswers.put(extractAnswerCode, inputValues);
                }
                inputValues.add(answer.getFormInputValue());
            }
        }
        return workersAnswers;
    }

    private Set<String> getIeSubAnswerCodes(List<AwsHitAssignmentAnswer> answers) {
        Set<String> result = new HashSet<String>();
        for (AwsHitAssignmentAnswer answer : answers) {
            String answerCode = answer.getFormInputName();
            if (answerCode != null && !answerCode.endsWith("_tagged_toCheck")
                    && !answerCode.endsWith(CONSTANT_PREFIX)
                    && !answerCode.endsWith(CONSTANT_PREFIX + "_toCheck")) {
                // Only the extracted code is kept, so several fields sharing a code add it once.
                result.add(AnswerUtils.extractAnswerCode(answerCode));
            }
        }
        return result;
    }

    /**
     * With confidences 3, 5 and 5, both items at 5 get the text. Starting at -1 means items with
     * suppressed confidence (-1) are all updated, and an item with no answer items changes
     * nothing.
     */
    private void updateAwsHitQuestionItem(AwsHitQuestionItem awsHitQuestionItem,
            String aggregatedText) {
        List<AwsHitQuestionAnswerItem> awsHitQuestionAnswerItemsToUpdate
                = new ArrayList<AwsHitQuestionAnswerItem>();
        // the aggregated text replaces the values of the answer items with the highest confidence
        int maxConfidence = -1;
        for (AwsHitQuestionAnswerItem awsHitQuestionAnswerItem
                : awsHitQuestionItem.getAnswerItems()) {
            int confidence = awsHitQuestionAnswerItem.getConfidence();
            if (confidence > maxConfidence) {
                maxConfidence = confidence;
                awsHitQuestionAnswerItemsToUpdate.clear();
                awsHitQuestionAnswerItemsToUpdate.add(awsHitQuestionAnswerItem);
            }
            else if (confidence == maxConfidence) {
                awsHitQuestionAnswerItemsToUpdate.add(awsHitQuestionAnswerItem);
            }
        }
        for (AwsHitQuestionAnswerItem awsHitQuestionAnswerItem
                : awsHitQuestionAnswerItemsToUpdate) {
            awsHitQuestionAnswerItem.setFormInputValue(aggregatedText);
        }
    }

  private void addAnswerItem(RuleContext rc, Map<String, Integer> inputFieldAnswers, String answer, boolean status, AwsHitQuestionItem ans) {
      int confidence = calculateAnswerConfidence(rc, inputFieldAnswers, answer);
      ans.addAnswerItem(answer, status, confidence);
  }

  /**
   * The flag comes from the context property as a string that BooleanUtils reads, e.g. "true" or
   * "yes". A missing or unrecognised value counts as false. When the flag is set, confidence is
   * -1; otherwise it is the value's count, so v must be a key of the map or unboxing null throws
   * NullPointerException.
   */
  private int calculateAnswerConfidence(RuleContext rc, Map<String, Integer> inputFieldAnswers, String v) {
      final Boolean suppressConfidenceFlag = BooleanUtils.toBooleanObject((String) rc.getProperty("SUPPRESS_ANSWER_CONFIDENCE_FLAG"));
      boolean suppress_confidence = BooleanUtils.toBooleanDefaultIfNull(suppressConfidenceFlag, false);
      return suppress_confidence ? -1 : inputFieldAnswers.get(v);
  }

  public List<AwsHitAssignmentAnswer> extractAnswers(RuleContext rc) {
    List<AwsHitAssignmentAnswer> answers = new ArrayList<AwsHitAssignmentAnswer>();
    for (RuleAssigmentContext rac: rc.getAssignments()) {
      answers.addAll(rac.getAssignment().getAwsHitAssignmentAnswers());
    }
    return answers;
  }

  /**
   * Earlier approved answers go in first so an approval in the current context overwrites one for
   * the same identifier.
   */
  private Map<String, String> extractApprovedAnswers(RuleContext rc) {
    Map<String, String> approvedAnswers = new HashMap<String, String>();
    List<RuleQuestionContext> questions = rc.getAnswers();
    approvedAnswers.putAll(rc.getPrevApprovedAnswers());
    for (RuleQuestionContext rqc: questions)
        if (rqc.isApproved()){
          approvedAnswers.put(rqc.getIdentifier(), rqc.getApprovedAnswer());
        }
    return approvedAnswers;
  }

  /**
   * Only the field name is lowercased, so a configured suffix containing upper-case letters never
   * matches.
   */
  private boolean isNonAdjudicatedField(String formFieldInputName, RuleContext rc) {
    boolean result = false;
    for (String nonAdjudicatedField: rc.getNonAdjudicatedAnswers()) {
      if (formFieldInputName.toLowerCase().endsWith(nonAdjudicatedField)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * A question with no earlier assignments counts as 0.
   */
  private int prevAnswersCount(String questionId, RuleContext rc) {
    int result = 0;
    if (rc.getPrevAssignmentCount().containsKey(questionId))
      result = rc.getPrevAssignmentCount().get(questionId);
    return result;
  }

  private AwsHitQuestion getOrCreateAwsHitQuestion(Map<Long, AwsHitQuestion> questionMap,
          Long questionId, RuleContext rc
  ) {
    AwsHitQuestion question = questionMap.get(questionId);
    if (question == null) {
        question = new AwsHitQuestion();
        // A new question's assignment count is only the current assignments; earlier ones are not
        // added, unlike questionAssignmentsTotal in updateApprovedQuestion.
        int assignments = rc.getAssignments().size();
        question.setAssignmentCount(assignments);
        question.setItemId(questionId);
        Run run = rc.getRun();
        if (run != null)
            question.setRunId(run.getId());
        questionMap.put(questionId, question);
    }
    return question;
  }

private void processNotToCheckFields(List<AwsHitAssignmentAnswer> answers,
            Map<Long, AwsHitQuestion> questionMap, RuleContext rc) {
        // Counts are keyed by field name only, so they span every data item that has the same
        // field name.
        Map<String, Map<String, Integer>> confidenceMap = buildConfidenceIndex(answers);
        // Seeds the lookup with items already created for each question, so a not-to-check answer
        // whose name normalizes to one of theirs adds to that item instead of creating a new one.
        Map<Long, Map<String, AwsHitQuestionItem>> itemIndex = createInitialItemIndex(questionMap.values());
        for (AwsHitAssignmentAnswer answer : answers) {
            Long dataItemId = answer.getDataItemId();
            if (!answer.isToCheckAnswer()) {
                // A null value is logged but still processed; the HashMap-based counts accept a
                // null key.
                if (answer.getFormInputValue() == null) {
                    logger.warn("Input {} has null value", answer.getFormInputName());
                }
                // Answers without a data item id never produce items; they can only reach the gold
                // check at the end, where a null id finds no question.
                if (dataItemId != null) {
                    AwsHitQuestion question = getOrCreateAwsHitQuestion(questionMap, dataItemId, rc);
                    String answerValue = answer.getFormInputValue();
                    if (answer.isInAdvanceKnownValue()) {
                        // Values known in advance are stored encrypted and are decrypted before
                        // being shown as an answer item.
                        answerValue = EncryptionUtils.getInstance().decrypt(answerValue);
                    }
                    String formFieldInputName = answer.getFormInputName();

                    // The item's total is the number of not-to-check answers for this field name,
                    // e.g. counts {A:2, B:1} give 3.
                    int totalAssignment = confidenceMap.get(formFieldInputName).values().stream()
                            .mapToInt(Integer::intValue).sum();
                    int confidence = -1;
                    if (includeConfidenceForNotToCheckField(formFieldInputName)) {
                        // The confidence map is keyed by the raw value, so the lookup uses the raw
                        // value rather than the one decrypted above.
                        confidence = confidenceMap.get(formFieldInputName).get(answer.getFormInputValue());
                    }
                    Long questionId = question.getItemId();
                    // The per-question map is created on demand because questions first created
                    // just above have no entry from createInitialItemIndex.
                    AwsHitQuestionItem ans = itemIndex.computeIfAbsent(questionId, id -> new HashMap<>())
                            .get(formFieldInputName);

                    if (ans == null) {
                        ans = createQuestionItem(
                                question, formFieldInputName, totalAssignment);
                        // The new item is indexed under all its normalized names so later answers
                        // for the same field, in any of those forms, reuse it.
                        addItemToIndex(itemIndex.get(questionId), ans, question);
                    }
                    // Not-to-check values are never flagged correct; one answer item is added per
                    // answer, so equal values from different assignments are added once each.
                    ans.addAnswerItem(answerValue, false, confidence);
                }
            }
            // Gold marking applies to to-check answers too, but only when a question for the id
            // already exists; it does not create one.
            if (answer.isInAdvanceKnownValue()) {
                AwsHitQuestion question = questionMap.get(dataItemId);
                if (question != null) {
                    question.setGold(true);
                }
            }
        }
    }

    private Map<Long, Map<String, AwsHitQuestionItem>> createInitialItemIndex(Collection<AwsHitQuestion> questions) {
        Map<Long, Map<String, AwsHitQuestionItem>> itemIndex = new HashMap<>();
        for (AwsHitQuestion question: questions) {
            for (AwsHitQuestionItem item: question.getQuestionItems()) {
                Set<String> names = AwsHitQuestionUtils.getNormalizedNames(item.getFormInputName(), question.getItemId());
                for (String name: names) {
                    itemIndex.computeIfAbsent(question.getItemId(), id -> new HashMap<>()).put(name, item);
                }
            }
        }
        return itemIndex;
    }

    private void addItemToIndex(Map<String, AwsHitQuestionItem> itemIndex,
                                AwsHitQuestionItem item, AwsHitQuestion question) {
        Set<String> normalizedNames = AwsHitQuestionUtils.getNormalizedNames(item.getFormInputName(), question.getItemId());
        for (String name: normalizedNames) {
            itemIndex.put(name, item);
        }
    }

    /**
     * Unlike the public overload, this one never looks for an existing item on the question; the
     * caller relies on the item index to avoid duplicates. The item starts with status true and
     * one allowed answer.
     */
    private AwsHitQuestionItem createQuestionItem(
        AwsHitQuestion question, String formFieldInputName,
        int totalAssignment) {
      AwsHitQuestionItem ans = new AwsHitQuestionItem();
      ans.setFormInputName(formFieldInputName);
      ans.setStatus(true);
      ans.setMaxTotalAnswers(1);
      ans.setTotalAssignment(totalAssignment);
      question.setQuestionItem(ans);
      return ans;
    }

    /**
     * For three not-to-check answers on one field with values A, A and B, the result for that
     * field is {A:2, B:1}; to-check answers are skipped.
     */
    private Map<String, Map<String, Integer>> buildConfidenceIndex(List<AwsHitAssignmentAnswer> answers) {
        Map<String, Map<String, Integer>> confidenceMap = new HashMap<String, Map<String, Integer>>();
        for (AwsHitAssignmentAnswer answer: answers) {
            if (!answer.isToCheckAnswer()) {
                String formFieldInputName = answer.getFormInputName();
                Map<String, Integer> values = confidenceMap.get(formFieldInputName);
                if (values == null) {
                    values = new HashMap<String, Integer>();
                    confidenceMap.put(formFieldInputName, values);
                }
                String answerValue = answer.getFormInputValue();
                Integer count = values.get(answerValue);
                if (count == null) {
                    count = 1;
                }
                else {
                    count++;
                }
                values.put(answer.getFormInputValue(), count);
            }
        }
        return confidenceMap;
    }

    /**
     * Example: "7_Tags_skipCheck" lowercases to a name ending in "_skipcheck", so its confidence
     * is kept; a field with neither suffix gets -1.
     */
    private boolean includeConfidenceForNotToCheckField(String formFieldInputName) {
        String loweredformFieldInputName = formFieldInputName.toLowerCase();
        boolean result = false;
        for (String s: INCLUDE_SUFFIXES) {
            if (loweredformFieldInputName.endsWith(s)) {
            result = true;
            break;
            }
        }
        return result;
    }

  /**
   * Returns the existing item when the question already has one for this name; status,
   * maxAnswerSize and totalAssignment are only applied when a new item is created.
   */
  public AwsHitQuestionItem createQuestionItem(
          AwsHitQuestion question, String formFieldInputName, boolean status,
          int maxAnswerSize, int totalAssignment) {
    AwsHitQuestionItem ans = question.getQuestionItem(formFieldInputName);
    if (ans == null) {
      ans = new AwsHitQuestionItem();
      ans.setFormInputName(formFieldInputName);
      ans.setStatus(status);
      ans.setMaxTotalAnswers(maxAnswerSize);
      ans.setTotalAssignment(totalAssignment);
      question.setQuestionItem(ans);
    }
    return ans;
  }

  /**
   * A field missing from the size map is logged as an error and falls back to one answer.
   */
  private int getMaxAnswerSize(Map<String, Integer> answerSize, String formFieldInputName) {
    if (answerSize.containsKey(formFieldInputName))
        return answerSize.get(formFieldInputName);
    else {
        logger.error("EXIST ERRORs for field {}", formFieldInputName);
        return 1;
    }
  }

  /**
   * For each to-check answer, the value is split with the field's splitter and delimiter, and the
   * size of the resulting set is that answer's size. Each field keeps the largest size seen across
   * assignments. Earlier counts from the context then raise the size when bigger, e.g. 2 now and 3
   * before gives 3. Null earlier counts are ignored.
   */
  private Map<String, Integer> calculateMaxNumberAnswerPerInputField(List<AwsHitAssignmentAnswer> answers, RuleContext rc) {
    Map<String, Integer> result = new HashMap<String, Integer>();
    for (AwsHitAssignmentAnswer ans : answers) {
        if (ans.isToCheckAnswer()) {
            String formInputName = ans.getFormInputName();
            String delimiter = AnswersUtil.getMultivalueAnswerDelimeter(formInputName, rc);
            Set<String> countSet = new HashSet<String>();
            final IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(formInputName, rc.getQuestion());
            for (String value : AnswerUtils.splitAnswer(spliter, ans.getFormInputValue(), delimiter)){
                boolean found = false;
                for (String answer: countSet){
                    if (rc.getAnswerComparator(formInputName).compare(formInputName, value, answer) != 0){
                        found = true;
                        break;
                    }
                }
                if (found || countSet.isEmpty()) {
                    countSet.add(value);
                }
            }
            int count = countSet.size();
            if (result.containsKey(formInputName)) {
                int prevSize = result.get(formInputName);
                if (prevSize < count) {
                    result.put(formInputName, count);
                }
            }
            else {
                result.put(formInputName, count);
            }
        }
    }
    Map<String, Integer> prevAnswers = rc.getPrevAnswerCount();
    for (Map.Entry<String, Integer> entry: prevAnswers.entrySet()) {
        String formInputName = entry.getKey();
        Integer count = entry.getValue();
        if (count != null) {
            if (result.containsKey(formInputName)) {
                int prevSize = result.get(formInputName);
                if (prevSize < count) {
                    result.put(formInputName, count);
                }
            }
            else {
                result.put(formInputName, count);
            }
        }
    }
    return result;
  }

  /**
   * Each input column of the data item becomes an answer item named after the column, unflagged,
   * with confidence -1; the question must already have its hit set.
   */
  private void insertInputData(AwsHitQuestion question, HitSubmissionDataItem item) {
    logger.debug("Added input data for expired hit #{}", question.getHit().getId());
    // add input data
    for (HitSubmissionDataItemValue value: item.getValues()) {
      question.addAnswerItem(value.getName(), value.getValue(), false, -1);
    }
  }
}
