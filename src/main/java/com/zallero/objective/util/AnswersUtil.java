/*
 * Static helpers that rule evaluation uses to read answer field names, answer settings and
 * majority answers, with no state of their own. Several methods pass straight through to
 * AnswerUtils, while others take the question and a properties map from a RuleContext to find
 * delimiters, gold values and multi-value settings. Majority answers travel as "code=value"
 * strings: concatMajorityAnswerString builds them, extractMajorityCode and extractMajorityValue
 * split them at the first '=', and convertMajorityToValueMap and groupAnswersByCode turn sets of
 * them into maps keyed by code.
 */
package com.zallero.objective.util;

import com.zallero.appliance.model.AnswerDTO;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleQuestionContext;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.Question;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.IAnswerSpliter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnswersUtil {

  public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
  public static final String DEFAULT_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm aaa";

  public static String getAnswerTypeCodeString(String answerCode, Question question) {
    return AnswerUtils.getAnswerTypeCodeString(answerCode, question);
  }

  public static String getAnswerTypeCode(String answerCode, Question question) {
    return AnswerUtils.getAnswerTypeCode(answerCode, question);
  }

  public static boolean containsCode(List<AnswerTypeEnum> collection, String code) {
    return AnswerUtils.containsCode(collection, code);
  }

  public static AnswerType getAnswerType(String answerCode, Question question) {
    return AnswerUtils.getAnswerType(answerCode, question);
  }

  /**
   * Compares ignoring case, so "price_TOCHECK" and "price_toCheck" both match; null or empty input
   * gives false.
   */
  public static boolean isAnswerKey(String value) {
    return StringUtils.isNotEmpty(value)
        && value.toLowerCase()
            .endsWith("_toCheck".toLowerCase());
  }

  /**
   * The lowercased value is compared with the suffix "_reference_skipcheck", so any mix of case
   * matches; null or empty input gives false.
   */
  public static boolean isReference(String value) {
    return StringUtils.isNotEmpty(value)
        && value.toLowerCase().endsWith("_reference"
            + "_skipCheck".toLowerCase());
  }

  public static boolean isGoldKey(String value) {
    return AnswerUtils.isGoldKey(value);
  }

  /**
   * Removes every "_f1" in the value, not only a trailing one, so "q1_f1" becomes "q1"; value must
   * not be null.
   */
  public static String toAnswerKey(String value) {
    return value.replaceAll("_f1", StringUtils.EMPTY);
  }

  /**
   * Returns the text before the first '=', e.g. "color=red" gives "color"; blank input gives null,
   * and input without '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  public static String extractMajorityCode(String majorityAnswer) {
    String result = null;
    if (StringUtils.isNotBlank(majorityAnswer)) {
      result = majorityAnswer.substring(0, majorityAnswer.indexOf('='));
    }

    return result;
  }

  /**
   * Returns everything after the first '=', so "a=b=c" gives "b=c"; without '=' indexOf is -1 and
   * the whole string comes back.
   */
  public static String extractMajorityValue(String majorityAnswer) {
    String result = null;
    if (StringUtils.isNotBlank(majorityAnswer)) {
      result = majorityAnswer.substring(majorityAnswer.indexOf('=') + 1);
    }

    return result;
  }

  /**
   * The extract methods undo this only when code holds no '=', since they split at the first one.
   */
  public static String concatMajorityAnswerString(String code, String value) {
    return (code + '=' + value);
  }

  /**
   * Collecting into a set drops duplicate values, so ["x","x"] yields one "code=x".
   */
  public static Set<String> concatMajorityAnswers(String code, List<String> values) {
    Set<String> result = new HashSet<String>();
    for (String value : values) {
      result.add(concatMajorityAnswerString(code, value));
    }

    return result;
  }

  /**
   * Keeps one value per code: if the set holds "a=1" and "a=2", the entry iterated last wins and
   * HashSet order is unspecified; groupAnswersByCode keeps them all.
   */
  public static Map<String, String> convertMajorityToValueMap(Set<String> majorityKeyValue) {
    Map<String, String> majorityValueMap = new HashMap<String, String>();
    for (String m : majorityKeyValue) {
      String code = extractMajorityCode(m);
      String value = extractMajorityValue(m);
      majorityValueMap.put(code, value);

    }
    return majorityValueMap;
  }

  /**
   * Stops at the first conditional value; a null or empty list gives false.
   */
  public static boolean hasConditionalValues(List<String> values, RuleContext rc) {
    if (CollectionUtils.isNotEmpty(values)) {
      for (String value : values) {
        if (isConditionalValue(value, rc)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both delimiter properties must be present, since a missing one makes get return null and
   * toString throw NullPointerException; one occurrence of either delimiter makes the value
   * conditional.
   */
  public static boolean isConditionalValue(String value, RuleContext rc) {
    Map<String, Object> properties = rc.getProperties();
    String conjunctionDelimeter = properties.get("CONJUNCTION_DELIMITER").toString();
    String disjunctionDelimeter = properties.get("DISJUNCTION_DELIMITER").toString();
    return value.contains(conjunctionDelimeter) || value.contains(disjunctionDelimeter);
  }

  /**
   * Reads the same two delimiter properties as isConditionalValue, so values and the
   * ConditionalData built here agree on delimiters.
   */
  public static AwsHitAssignmentAnswer.ConditionalData generateConditionalValueDataJson(RuleContext rc) {
    Map<String, Object> properties = rc.getProperties();
    String conjunctionDelimeter = properties.get("CONJUNCTION_DELIMITER").toString();
    String disjunctionDelimeter = properties.get("DISJUNCTION_DELIMITER").toString();
    return new AwsHitAssignmentAnswer.ConditionalData(conjunctionDelimeter, disjunctionDelimeter);
  }

  public static boolean isMultiValueAnswer(String answerFieldName, Question question) {
    String answerCode = AnswerUtils.extractAnswerCode(answerFieldName);
    return AnswerUtils.isMultiValue(question, answerCode);
  }

  public static boolean isMultiValueAnswer(String answerFieldName, RuleContext rc) {
    return isMultiValueAnswer(answerFieldName, rc.getQuestion());
  }

  /**
   * The MULTY_ANSWER_DELIMITER property must be present; it is handed to AnswerUtils together with
   * the question and the answer code taken from the field name.
   */
  public static String getMultivalueAnswerDelimeter(String answerFieldName, RuleContext rc) {
    String answerCode = AnswerUtils.extractAnswerCode(answerFieldName);
    Map<String, Object> properties = rc.getProperties();
    String defaultDelimeter = properties.get("MULTY_ANSWER_DELIMITER").toString();
    return AnswerUtils.getMultivalueDelimeter(rc.getQuestion(), answerCode, defaultDelimeter);
  }

  /**
   * An answer counts as gold when some entry in the context's answers has this identifier and a
   * non-null in-advance-known value; blank codes give false.
   */
  public static boolean isAnswerGold(String answerCode, RuleContext rc) {
    if (StringUtils.isNotBlank(answerCode)) {
      List<RuleQuestionContext> answers = rc.getAnswers();
      for (RuleQuestionContext rqc : answers) {
        if (answerCode.equals(rqc.getIdentifier()) && rqc.getInAdvanceKnownValue() != null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Blank input returns 0 without touching the context; otherwise the value is split with the
   * question's splitter and the field's delimiter, and the piece count is returned.
   */
  public static int countAnswers(String inputName, String inputValue, RuleContext rc) {
    if (StringUtils.isNotBlank(inputValue)) {
      IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(inputName, rc.getQuestion());
      String multiAnswerDelimeter = getMultivalueAnswerDelimeter(inputName, rc);
      String[] answers = AnswerUtils.splitAnswer(spliter, inputValue, multiAnswerDelimeter);
      return answers.length;
    } else {
      return 0;
    }
  }

  /**
   * {"a=1", "a=2", "b=3"} becomes {a=[1, 2], b=[3]}; order within each list follows set iteration.
   */
  public static Map<String, List<String>> groupAnswersByCode(Set<String> majorityAnswers) {
    Map<String, List<String>> result = new HashMap<String, List<String>>();
    for (String majorityAnswer : majorityAnswers) {
      String majorityFormInputFieldName = AnswersUtil.extractMajorityCode(majorityAnswer);
      String majorityFormInputFieldValue = AnswersUtil.extractMajorityValue(majorityAnswer);
      List<String> values = result.get(majorityFormInputFieldName);
      if (values == null) {
        values = new ArrayList<String>();
        result.put(majorityFormInputFieldName, values);
      }
      values.add(majorityFormInputFieldValue);
    }
    return result;
  }

  /**
   * Gives false when the question holds no answer for the code taken from the input name.
   */
  public static boolean findMajorityForAllAtomicValues(String inputName, RuleContext rc) {
    String answerCode = AnswerUtils.extractAnswerCode(inputName);
    Answer answer = AnswerUtils.getAnswer(answerCode, rc.getQuestion());
    if (answer != null) {
      return answer.isFindMajorityForAllAtomicValues();
    }
    return false;
  }

  /**
   * Flattens the tree depth first, putting children before their parent; a later answer with the
   * same code replaces an earlier one, and getChildAnswers must not return null.
   */
  public static void buildAnswerDTOMap(List<AnswerDTO> parentAnswers, Map<String, AnswerDTO> map) {
    for (AnswerDTO answer : parentAnswers) {
      List<AnswerDTO> childAnswers = answer.getChildAnswers();
      if (!childAnswers.isEmpty()) {
        buildAnswerDTOMap(childAnswers, map);
      }
      map.put(answer.getCode(), answer);
    }
  }
}
