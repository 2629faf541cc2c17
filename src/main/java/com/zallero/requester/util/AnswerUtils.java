package com.zallero.requester.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.enums.AnswerValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers around answers and the form input names that carry them.
 * <p>
 * A form input name is built as <code>[gold_]&lt;dataItemId&gt;_&lt;answerCode&gt;[_toCheck|_skipCheck]</code>,
 * for example <code>7_color_toCheck</code>; the answer code itself may contain underscores
 * (<code>price_currency</code>, <code>name_tagged</code>).
 */
public final class AnswerUtils {

    private static final Logger logger = LoggerFactory.getLogger(AnswerUtils.class);

    public static final String GOLD_PREFIX = "gold_";
    public static final String TO_CHECK_SUFFIX = "_toCheck";
    public static final String SKIP_CHECK_SUFFIX = "_skipCheck";
    public static final String CONFIDENCE_SUFFIX = "_confidence";
    public static final String DEFAULT_MULTIVALUE_DELIMETER = "|";

    private static final List<String> CHECK_SUFFIXES = Arrays.asList(TO_CHECK_SUFFIX, SKIP_CHECK_SUFFIX);
    /**
     * Digits up to the first underscore, then a non-empty rest: "7_color_toCheck" gives "7" and
     * "color_toCheck"; "color" and "7_" do not match.
     */
    private static final Pattern DATA_ITEM_PREFIX = Pattern.compile("^(\\d+)_(.+)$");
    /**
     * Only lowercase letters count as code characters, so input must be lowercased before this
     * pattern is applied.
     */
    private static final Pattern NOT_CODE_CHARS = Pattern.compile("[^a-z0-9_]+");

    private static final IAnswerSpliter DEFAULT_SPLITER = new DefaultAnswerSpliter();

    /** Keeps the whole value as one atomic value. */
    private static final IAnswerSpliter SINGLE_VALUE_SPLITER = new IAnswerSpliter() {
        @Override
        public String[] split(String value, String delimeter) {
            // A null value gives no values; any other value, empty included, stays one value.
            return value == null ? ArrayUtils.EMPTY_STRING_ARRAY : new String[] { value };
        }
    };

    /** Splits a JSON array of group blocks into one JSON text per block; other values are split on the delimiter. */
    private static final IAnswerSpliter GROUP_SPLITER = new IAnswerSpliter() {
        @Override
        public String[] split(String value, String delimeter) {
            // Only values that look like a JSON array are parsed. Each element is written back as
            // its own JSON text, so [{"a":1},{"a":2}] gives {"a":1} and {"a":2}.
            if (StringUtils.isNotBlank(value) && value.trim().startsWith("[")) {
                try {
                    JsonElement element = new JsonParser().parse(value);
                    if (element.isJsonArray()) {
                        JsonArray array = element.getAsJsonArray();
                        String[] result = new String[array.size()];
                        for (int i = 0; i < array.size(); i++) {
                            result[i] = array.get(i).toString();
                        }
                        return result;
                    }
                } catch (RuntimeException e) {
                    // Unparsable text falls through to the delimiter split below instead of
                    // failing.
                    logger.debug("Group answer value is not a JSON array: {}", value);
                }
            }
            return DEFAULT_SPLITER.split(value, delimeter);
        }
    };

    private AnswerUtils() {
    }

    // ---------------------------------------------------------------- form input names

    public static boolean isGoldKey(String value) {
        // Case-insensitive, so "GOLD_7_color" counts as gold; null gives false.
        return StringUtils.startsWithIgnoreCase(value, GOLD_PREFIX);
    }

    /**
     * Name without the gold prefix, which may stand first or after the data item id:
     * "gold_7_color_toCheck" and "7_gold_color_toCheck" both give "7_color_toCheck".
     */
    public static String extractNonGoldAnswerCode(String formInputName) {
        if (formInputName == null) {
            return null;
        }
        if (isGoldKey(formInputName)) {
            // The prefix characters are cut whatever their case.
            return formInputName.substring(GOLD_PREFIX.length());
        }
        Matcher matcher = DATA_ITEM_PREFIX.matcher(formInputName);
        // Second form "7_gold_color": the id is kept and only the prefix after it is removed.
        if (matcher.matches() && isGoldKey(matcher.group(2))) {
            return matcher.group(1) + "_" + matcher.group(2).substring(GOLD_PREFIX.length());
        }
        return formInputName;
    }

    /**
     * Data item id at the start of the name, or null when the name does not start with one.
     */
    public static Long extractDataItemId(String formInputName) {
        if (formInputName == null) {
            return null;
        }
        // The gold prefix goes first so that "gold_7_color" still yields 7. A digit run beyond the
        // long range makes Long.valueOf throw NumberFormatException.
        Matcher matcher = DATA_ITEM_PREFIX.matcher(stripGoldPrefix(formInputName));
        return matcher.matches() ? Long.valueOf(matcher.group(1)) : null;
    }

    /**
     * The name without the gold prefix and the data item id, check suffix kept: "7_color_toCheck" gives
     * "color_toCheck".
     */
    public static String extractAnswerCodeWithSuffix(String formInputName) {
        if (formInputName == null) {
            return null;
        }
        String name = stripGoldPrefix(formInputName);
        Matcher matcher = DATA_ITEM_PREFIX.matcher(name);
        // A name without a leading id is returned whole, with only the gold prefix removed.
        return matcher.matches() ? matcher.group(2) : name;
    }

    /**
     * The answer code of a form input name: "7_color_toCheck" gives "color", "color" gives "color".
     */
    public static String extractAnswerCode(String formInputName) {
        return removeCheckSuffixes(extractAnswerCodeWithSuffix(formInputName));
    }

    /**
     * Like {@link #extractAnswerCode(String)}, then shortened at its last underscores until it names an answer of the
     * question ("7_price_currency_toCheck" gives "price" when the question has "price" but no "price_currency").
     */
    public static String extractAnswerCode(String formInputName, Question question) {
        String code = extractAnswerCode(formInputName);
        // Without a question nothing is looked up, and the stripped code is returned as is.
        Answer answer = findAnswerByCodeOrPrefix(code, question);
        // Codes are compared without case, so the answer's own spelling is returned and may differ
        // in case from the name.
        return answer != null ? answer.getAnswerCode() : code;
    }

    public static ImmutablePair<String, AnswerType> extractOriginalAnswerCodeWithAnswerType(String formInputName,
            Question question) {
        String code = extractAnswerCode(formInputName);
        Answer answer = findAnswerByCodeOrPrefix(code, question);
        // When no answer matches, the extracted code is paired with a null type.
        if (answer == null) {
            return new ImmutablePair<String, AnswerType>(code, null);
        }
        return new ImmutablePair<String, AnswerType>(answer.getAnswerCode(), answer.getAnswerTypeObject());
    }

    /**
     * The check suffix of the name ("_toCheck" or "_skipCheck"), or an empty string.
     */
    public static String getAnswerSuffix(String formInputName) {
        if (formInputName != null) {
            // Matching ignores case but returns the constant, which has the same length as the
            // matched tail; removeCheckSuffixes relies on that.
            for (String suffix : CHECK_SUFFIXES) {
                if (StringUtils.endsWithIgnoreCase(formInputName, suffix)) {
                    return suffix;
                }
            }
        }
        return StringUtils.EMPTY;
    }

    public static String extractSuffix(String formInputName) {
        return getAnswerSuffix(formInputName);
    }

    public static boolean endsWithSuffix(String formInputName) {
        return !getAnswerSuffix(formInputName).isEmpty();
    }

    public static String removeAnswerSuffix(String formInputName) {
        return removeCheckSuffixes(formInputName);
    }

    /**
     * Removes a trailing "_toCheck" or "_skipCheck" (any case).
     */
    public static String removeCheckSuffixes(String name) {
        if (name == null) {
            return null;
        }
        String suffix = getAnswerSuffix(name);
        // Cuts by the constant's length: "7_color_TOCHECK" gives "7_color".
        return name.substring(0, name.length() - suffix.length());
    }

    /**
     * The snapshot key of a question item: its form input name without the question's data item id, with the check
     * suffix lowercased ("7_home_toCheck" gives "home_tocheck").
     */
    public static String extractAnswerKey(Long questionId, AwsHitQuestionItem item) {
        String name = item.getFormInputName();
        String prefix = questionId + "_";
        // Only the question's own id is cut here. A null id, another leading id or a gold prefix
        // takes the general route, which strips those as well.
        if (questionId != null && name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        } else {
            name = extractAnswerCodeWithSuffix(name);
        }
        String suffix = getAnswerSuffix(name);
        if (!suffix.isEmpty()) {
            // Only the suffix is lowercased; the code keeps its case.
            name = name.substring(0, name.length() - suffix.length()) + suffix.toLowerCase();
        }
        return name;
    }

    /**
     * Normalises a free name into answer-code form: trimmed, lowercase, runs of other characters than letters,
     * digits and underscore replaced by one underscore.
     */
    public static String correctAnswerCode(String name) {
        if (name == null) {
            return null;
        }
        // "  Unit Price ($) " becomes "unit_price_" here and "unit_price" once the outer
        // underscores are stripped. A blank name gives an empty string.
        String code = NOT_CODE_CHARS.matcher(name.trim().toLowerCase()).replaceAll("_");
        return StringUtils.strip(code, "_");
    }

    // ---------------------------------------------------------------- answers of a question

    public static Answer getAnswer(String answerCode, Question question) {
        if (answerCode == null || question == null) {
            return null;
        }
        return findAnswer(answerCode, question.getAnswers());
    }

    public static AnswerType getAnswerType(String answerCode, Question question) {
        Answer answer = getAnswer(answerCode, question);
        return answer != null ? answer.getAnswerTypeObject() : null;
    }

    public static String getAnswerTypeCode(String answerCode, Question question) {
        AnswerType answerType = getAnswerType(answerCode, question);
        return answerType != null ? answerType.getCode() : null;
    }

    public static String getAnswerTypeCodeString(String answerCode, Question question) {
        return StringUtils.defaultString(getAnswerTypeCode(answerCode, question));
    }

    public static boolean containsCode(Collection<AnswerTypeEnum> collection, String code) {
        if (collection != null && code != null) {
            for (AnswerTypeEnum type : collection) {
                // Exact, case-sensitive comparison with the enum constant name.
                if (type.name().equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMultiValue(Question question, String answerCode) {
        Answer answer = getAnswer(answerCode, question);
        if (answer == null) {
            return false;
        }
        AnswerType answerType = answer.getAnswerTypeObject();
        // Either the answer itself or its type can make it multivalue.
        return answer.isMultiValue() || (answerType != null && answerType.isMultivalue());
    }

    public static String getMultivalueDelimeter(Question question, String answerCode) {
        return getMultivalueDelimeter(question, answerCode, DEFAULT_MULTIVALUE_DELIMETER);
    }

    /**
     * The value separator of the answer's type for multivalue types, otherwise the given default.
     */
    public static String getMultivalueDelimeter(Question question, String answerCode, String defaultDelimeter) {
        AnswerType answerType = getAnswerType(answerCode, question);
        // The type's separator is used only when it is set and non-empty; otherwise the given
        // default applies, "|" in the short form.
        if (answerType != null && answerType.isMultivalue() && answerType.getValueSeparator() != null
                && StringUtils.isNotEmpty(answerType.getValueSeparator().getSeparator())) {
            return answerType.getValueSeparator().getSeparator();
        }
        return defaultDelimeter;
    }

    /**
     * True for answers whose values pair several fields with "::", that is group answers and the answers inside a
     * group.
     */
    public static boolean isCorrelatedFieldsAnswer(Question question, String answerCode) {
        Answer answer = getAnswer(answerCode, question);
        if (answer == null) {
            return false;
        }
        return AnswerTypeEnum.GROUP == answer.getType()
                || (answer.getParentAnswer() != null && AnswerTypeEnum.GROUP == answer.getParentAnswer().getType());
    }

    public static Answer getAnswerByAnswerType(List<Answer> answers, AnswerTypeEnum type) {
        if (answers != null) {
            for (Answer answer : answers) {
                if (answer.getType() == type) {
                    return answer;
                }
            }
        }
        return null;
    }

    /**
     * The answers of the list whose parent is the given answer, in list order.
     */
    public static List<Answer> getChildren(List<Answer> answers, Answer parent) {
        List<Answer> result = new ArrayList<>();
        if (answers != null && parent != null) {
            for (Answer answer : answers) {
                Answer answerParent = answer.getParentAnswer();
                // A parent matches by identity or by equal code, so copies of the parent object
                // are found too. Two null codes also count as equal.
                if (answerParent != null && (answerParent == parent
                        || StringUtils.equals(answerParent.getAnswerCode(), parent.getAnswerCode()))) {
                    result.add(answer);
                }
            }
        }
        return result;
    }

    /**
     * Points each answer's parent to the answer of the list with the parent's code.
     */
    public static void restoreParentRelationship(List<Answer> answers) {
        // Needs a non-null list, although the map built from it tolerates null. With duplicate
        // codes, parents point to the last answer of that code.
        Map<String, Answer> byCode = getAnswersMap(answers);
        for (Answer answer : answers) {
            Answer parent = answer.getParentAnswer();
            if (parent != null) {
                Answer listed = byCode.get(parent.getAnswerCode());
                // An answer is never made its own parent.
                if (listed != null && listed != answer) {
                    answer.setParentAnswer(listed);
                }
            }
        }
    }

    /**
     * Sets sequence numbers 1, 2, ... in list order.
     */
    public static void renumerateAnswers(List<Answer> answers) {
        // Numbering starts at 1 and overwrites any existing numbers.
        int sequenceNumber = 1;
        for (Answer answer : answers) {
            answer.setSequenceNumber(sequenceNumber++);
        }
    }

    /**
     * Answers by answer code, in list order.
     */
    public static Map<String, Answer> getAnswersMap(List<Answer> answers) {
        Map<String, Answer> result = new LinkedHashMap<>();
        if (answers != null) {
            for (Answer answer : answers) {
                // A repeated code keeps its first position in the map but takes the later answer.
                result.put(answer.getAnswerCode(), answer);
            }
        }
        return result;
    }

    /**
     * Answer titles by answer code.
     */
    public static Map<String, String> createAnswerMap(List<Answer> answers) {
        Map<String, String> result = new LinkedHashMap<>();
        if (answers != null) {
            for (Answer answer : answers) {
                result.put(answer.getAnswerCode(), answer.getAnswer());
            }
        }
        return result;
    }

    /**
     * Answer options by answer code, for answers that have options.
     */
    public static Map<String, String> getAnswerOptionsMap(List<Answer> answers) {
        Map<String, String> result = new LinkedHashMap<>();
        if (answers != null) {
            for (Answer answer : answers) {
                if (answer.getOptions() != null) {
                    result.put(answer.getAnswerCode(), answer.getOptions());
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- splitting

    public static IAnswerSpliter getAnswerSpliter(String formInputName, Question question) {
        return getAnswerSpliterByCode(extractAnswerCode(formInputName, question), question);
    }

    public static IAnswerSpliter getAnswerSpliterByCode(String answerCode, Question question) {
        Answer answer = getAnswer(answerCode, question);
        if (answer == null) {
            return DEFAULT_SPLITER;
        }
        // Answers inside a group count as multivalue, so their values are split on the delimiter.
        return getAnswerSplitterByAnswer(answer.getType(), isMultiValue(question, answerCode)
                || (answer.getParentAnswer() != null && AnswerTypeEnum.GROUP == answer.getParentAnswer().getType()));
    }

    /**
     * Group answers split their JSON blocks, other multivalue answers split on the delimiter, single value answers
     * keep the value whole.
     */
    public static IAnswerSpliter getAnswerSplitterByAnswer(AnswerTypeEnum type, boolean multiValue) {
        if (AnswerTypeEnum.GROUP == type) {
            return GROUP_SPLITER;
        }
        return multiValue ? DEFAULT_SPLITER : SINGLE_VALUE_SPLITER;
    }

    public static String[] splitAnswer(IAnswerSpliter spliter, String value, String delimeter) {
        return (spliter != null ? spliter : DEFAULT_SPLITER).split(value, delimeter);
    }

    // ---------------------------------------------------------------- assignments, items and data items

    public static Map<String, AwsHitAssignmentAnswer> indexCheckableAnswerByInputName(AwsHitAssignment assignment) {
        Map<String, AwsHitAssignmentAnswer> result = new LinkedHashMap<>();
        // With repeated names the last answer wins.
        for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
            result.put(answer.getFormInputName(), answer);
        }
        return result;
    }

    /**
     * The atomic values of each answer to check, by form input name.
     */
    public static Map<String, Collection<String>> indexCheckableAnswersByInputNameAndSplitMultivalue(
            AwsHitAssignment assignment) {
        Question question = getQuestion(assignment);
        Map<String, Collection<String>> result = new LinkedHashMap<>();
        for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
            String inputName = answer.getFormInputName();
            String value = answer.getFormInputValue();
            // Empty values are skipped, so a name with only empty values is absent from the
            // result.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // The code is shortened against the question so that the delimiter and splitter of the
            // right answer apply. Without a question, "|" and the delimiter split are used.
            String answerCode = extractAnswerCode(inputName, question);
            String delimeter = getMultivalueDelimeter(question, answerCode);
            String[] values = splitAnswer(getAnswerSpliter(inputName, question), value, delimeter);
            // Repeated names collect their values in one list, in order.
            Collection<String> indexed = result.get(inputName);
            if (indexed == null) {
                indexed = new ArrayList<>();
                result.put(inputName, indexed);
            }
            indexed.addAll(Arrays.asList(values));
        }
        return result;
    }

    /**
     * Form input names of the answers to check whose answer has the given value type.
     */
    public static Set<String> filterAnswerNamesByValueType(AwsHitAssignment assignment, AnswerValueType valueType) {
        Question question = getQuestion(assignment);
        Set<String> result = new HashSet<>();
        for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
            String inputName = answer.getFormInputName();
            String answerCode = extractAnswerCode(inputName, question);
            // Only MULTIVALUE can select a name; any other value type gives an empty set.
            boolean matches = AnswerValueType.MULTIVALUE == valueType && isMultiValue(question, answerCode);
            if (matches) {
                result.add(inputName);
            }
        }
        return result;
    }

    /**
     * One item per answer code; an item to check wins over an item with the same code that is not.
     */
    public static Iterable<AwsHitQuestionItem> filterQuestionItemsWithSameCode(List<AwsHitQuestionItem> items) {
        Map<String, AwsHitQuestionItem> byCode = new LinkedHashMap<>();
        if (items != null) {
            for (AwsHitQuestionItem item : items) {
                // The code is taken without the question and without the data item id, so
                // "7_color" and "8_color" count as the same code.
                String code = extractAnswerCode(item.getFormInputName());
                AwsHitQuestionItem present = byCode.get(code);
                // The first item of a code stays unless it is not to be checked and a later one
                // is. Among items to check the first wins, and the code keeps the position where
                // it first appeared.
                if (present == null || (!present.isToCheckAnswer() && item.isToCheckAnswer())) {
                    byCode.put(code, item);
                }
            }
        }
        return byCode.values();
    }

    /**
     * Puts the answer's confidence under "&lt;answer key&gt;_confidence" when confidence calculation is on and the
     * confidence is known.
     */
    public static void addConfidenceValues(Map<String, String> data, AwsHitQuestionItem item,
            AwsHitQuestionAnswerItem answer, boolean confidenceCalculationEnable) {
        if (!confidenceCalculationEnable || answer == null) {
            return;
        }
        int confidence = answer.getConfidence();
        // A negative confidence is treated as unknown and writes nothing.
        if (confidence < 0) {
            return;
        }
        // For item "7_color_toCheck" the key is "color_tocheck_confidence".
        String key = extractAnswerKey(extractDataItemId(item.getFormInputName()), item) + CONFIDENCE_SUFFIX;
        // An existing value is replaced only by an answer whose status is TRUE; otherwise the
        // first value written stays.
        if (!data.containsKey(key) || Boolean.TRUE.equals(answer.getStatus())) {
            data.put(key, String.valueOf(confidence));
        }
    }

    /**
     * Drops the values whose name also stands with a check suffix in the item, so that names are unique once the
     * suffixes are removed.
     */
    public static void removeNonCheckDuplicates(HitSubmissionDataItem dataItem) {
        List<HitSubmissionDataItemValue> values = dataItem.getValues();
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        // From "color" and "color_toCheck" in one item, "color" is dropped and "color_toCheck"
        // kept.
        Set<String> checkNames = new LinkedHashSet<>();
        for (HitSubmissionDataItemValue value : values) {
            if (endsWithSuffix(value.getName())) {
                checkNames.add(removeCheckSuffixes(value.getName()));
            }
        }
        Iterator<HitSubmissionDataItemValue> iterator = values.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next().getName();
            // Names with a suffix are never dropped. The rest must equal a stripped name exactly,
            // case included.
            if (!endsWithSuffix(name) && checkNames.contains(name)) {
                // The values list must support removal through its iterator.
                iterator.remove();
            }
        }
    }

    // ---------------------------------------------------------------- private

    private static Question getQuestion(AwsHitAssignment assignment) {
        // Without a hit or run there is no question, and callers fall back to the default
        // delimiter and splitter.
        if (assignment.getAwsHit() != null && assignment.getAwsHit().getRun() != null) {
            return assignment.getAwsHit().getRun().getQuestion();
        }
        return null;
    }

    private static String stripGoldPrefix(String name) {
        return isGoldKey(name) ? name.substring(GOLD_PREFIX.length()) : name;
    }

    private static Answer findAnswer(String answerCode, Collection<Answer> answers) {
        if (answers == null) {
            return null;
        }
        for (Answer answer : answers) {
            // The code is compared without case; callers make sure it is not null.
            if (answerCode.equalsIgnoreCase(answer.getAnswerCode())) {
                return answer;
            }
        }
        // Every top-level answer is checked before any child, so a top-level code wins over a
        // nested one of the same spelling. Children are then searched depth-first.
        for (Answer answer : answers) {
            Answer child = findAnswer(answerCode, answer.getChildAnswers());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static Answer findAnswerByCodeOrPrefix(String code, Question question) {
        if (code == null || question == null) {
            return null;
        }
        // "price_currency_x" is tried as itself, then as "price_currency", then as "price".
        String candidate = code;
        while (true) {
            Answer answer = getAnswer(candidate, question);
            if (answer != null) {
                return answer;
            }
            int index = candidate.lastIndexOf('_');
            // Stops when no underscore is left or only a leading one, so "_x" is never cut to an
            // empty code. The candidate shrinks each round, so the loop ends.
            if (index <= 0) {
                return null;
            }
            candidate = candidate.substring(0, index);
        }
    }
}
