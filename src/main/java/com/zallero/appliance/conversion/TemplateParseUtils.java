/*
 * Finds placeholder expressions for question.data, question.prevData, question.allPreviousAnswers
 * and question.previouslyApprovedAnswers in template text. It reads out their attribute names, or
 * maps each name to the same reference rewritten in bracket form. Each family has four regular
 * expressions whose index lines up with a format string in the matching QUESTION_* array, and
 * getTemplateAttributes walks both arrays in step.
 */
package com.zallero.appliance.conversion;

import com.zallero.appliance.model.TemplateAttributeType;
import com.zallero.requester.model.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TemplateParseUtils {
    /**
     * Index 0 matches a dotted name, 1 a dotted name with ?default, 2 a quoted name in brackets, 3
     * a bracketed name with ?default; group 1 takes an optional encrypted_ prefix and group 2 the
     * name without it, so ${question.data.encrypted_ssn} yields ssn.
     */
    public static final String[] DATA_ATTRIBUTE_NAME_REGEX = new String[]{
            "\\$\\{\\s*question\\.data\\.(encrypted_)?+([a-zA-z0-9_]+)\\}",
            "\\$\\{\\s*question\\.data\\.(encrypted_)?+([a-zA-z0-9_]+)\\?([^']+?)\\}",
            "\\$\\{\\s*question\\.data\\[\\'(encrypted_)?+([^']+)\\'\\]\\}",
            "\\$\\{\\s*question\\.data\\[\\'(encrypted_)?+([^']+)\\'\\]\\?([^']+?)\\}"
    };

    /**
     * Same four shapes and groups, applied to question.prevData.
     */
    public static final String[] PREV_DATA_ATTRIBUTE_NAME_REGEX = new String[]{
            "\\$\\{\\s*question\\.prevData\\.(encrypted_)?+([a-zA-z0-9_]+)\\}",
            "\\$\\{\\s*question\\.prevData\\.(encrypted_)?+([a-zA-z0-9_]+)\\?([^']+?)\\}",
            "\\$\\{\\s*question\\.prevData\\[\\'(encrypted_)?+([^']+)\\'\\]\\}",
            "\\$\\{\\s*question\\.prevData\\[\\'(encrypted_)?+([^']+)\\'\\]\\?([^']+?)\\}"
    };

    /**
     * Group 2 holds the name plus any ?last, ?first, ?size or ?sort modifier, so
     * ${question.allPreviousAnswers.score?last} yields score?last; entries 0 and 1 are the same,
     * and only entry 3 captures a trailing default, in group 5.
     */
    public static final String[] ALL_PREVIOUS_ANSWERS_ATTRIBUTE_NAME_REGEX = new String[]{
            "\\$\\{\\s*question\\.allPreviousAnswers\\.(encrypted_)?+([a-zA-z0-9_]+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\}",
            "\\$\\{\\s*question\\.allPreviousAnswers\\.(encrypted_)?+([a-zA-z0-9_]+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\}",
            "\\$\\{\\s*question\\.allPreviousAnswers\\[\\'(encrypted_)?+([^']+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\'\\]\\}",
            "\\$\\{\\s*question\\.allPreviousAnswers\\[\\'(encrypted_)?+([^']+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\'\\]\\?([^']+?)\\}"
    };

    /**
     * Same layout and groups as the allPreviousAnswers expressions.
     */
    public static final String[] PREVIOUSLY_APPROVED_ANSWERS_ATTRIBUTE_NAME_REGEX = new String[]{
            "\\$\\{\\s*question\\.previouslyApprovedAnswers\\.(encrypted_)?+([a-zA-z0-9_]+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\}",
            "\\$\\{\\s*question\\.previouslyApprovedAnswers\\.(encrypted_)?+([a-zA-z0-9_]+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\}",
            "\\$\\{\\s*question\\.previouslyApprovedAnswers\\[\\'(encrypted_)?+([^']+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\'\\]\\}",
            "\\$\\{\\s*question\\.previouslyApprovedAnswers\\[\\'(encrypted_)?+([^']+([\\?](last|first|size|sort\\(.+\\)|sort\\(\\)|sort))?)\\'\\]\\?([^']+?)\\}"
    };

    /**
     * Rewrites every shape to bracket form; odd entries take the captured default as a second
     * argument, e.g. ${question.data.color?red} becomes ${question.data['color']?red}.
     */
    public static final String[] QUESTION_DATA = new String[]{
            "${question.data['%s']}",
            "${question.data['%s']?%s}",
            "${question.data['%s']}",
            "${question.data['%s']?%s}",
    };

    public static final String[] QUESTION_PREV_DATA = new String[]{
            "${question.prevData['%s']}",
            "${question.prevData['%s']?%s}",
            "${question.prevData['%s']}",
            "${question.prevData['%s']?%s}",
    };

    /**
     * Only entry 3 takes a default; the name keeps its modifier, giving
     * ${question.allPreviousAnswers['score?last']}.
     */
    public static final String[] QUESTION_ALL_PREVIOUS_ANSWERS = new String[]{
            "${question.allPreviousAnswers['%s']}",
            "${question.allPreviousAnswers['%s']}",
            "${question.allPreviousAnswers['%s']}",
            "${question.allPreviousAnswers['%s']?%s}",
    };

    public static final String[] QUESTION_PREVIOUSLY_APPROVED_ANSWERS = new String[]{
            "${question.previouslyApprovedAnswers['%s']}",
            "${question.previouslyApprovedAnswers['%s']}",
            "${question.previouslyApprovedAnswers['%s']}",
            "${question.previouslyApprovedAnswers['%s']?%s}",
    };

    public static final String EDITABLE_TAG_REGEX = "\\<\\@editable.*?id\\=\"%s\".*?\\>([\\s\\S]*?)(?=\\<\\/\\@editable\\>)";
    /**
     * Needs at least one title character; ALLOW_EMPTY_INSTRUCTION_TITLE_REGEX also accepts an
     * empty title.
     */
    public static final String INSTRUCTION_TITLE_REGEX = "\\<\\@instructions.+?title=\\\"(.+?)\\\"";

    public static final String TAGS_REGEX = "<[^>]*>";

    public static final String ALLOW_EMPTY_INSTRUCTION_TITLE_REGEX = "<@instructions.+?title=\\\"(.*?)\"";
    public static final String INSTRUCTION_BEGIN_TAG_REGEX = "<@instructions.*?>";
    public static final String FORM_TAG_REGEX = "<@form.*?>";

    /**
     * Returns group 2 of each match, trimmed and without duplicates; a null template or null
     * content gives an empty set.
     */
    public static Set<String> parseAttributeNames(Template template, String regExp) {
        return parseTemplate(template, regExp, 2);
    }

    private static Set<String> parseTemplate(Template template, String regex, int group) {
        if (template == null || template.getContent() == null) {
            return Collections.emptySet();
        }

        return parseAll(template.getContent(), regex, group);
    }

    /**
     * Uses the four DATA expressions only; null or blank content gives an empty set.
     */
    public static Set<String> parseAttributeNames(Template template) {
        if (template == null) {
            return Collections.emptySet();
        }
        return fetchTemplateContentAttributes(template.getContent());
    }

    public static Set<String> fetchTemplateContentAttributes(String templateContent) {
        if (StringUtils.isBlank(templateContent)) {
            return Collections.emptySet();
        }

        Set<String> result = new LinkedHashSet<>();
        for(String dataAttributeRegex : DATA_ATTRIBUTE_NAME_REGEX) {
            result.addAll(parseTemplate(templateContent, dataAttributeRegex, 2));
        }
        return result;
    }

    private static Set<String> parseTemplate(String templateContent, String regex, int group) {
        return parseAll(templateContent, regex, group);
    }

    public static Map<String, String> getQuestionAttributes(Template template) {
        return getQuestionAttributes(template, TemplateAttributeType.DATA);
    }

    public static Map<String, String> getQuestionAttributes(Template template, TemplateAttributeType attributeType) {
    	Map<String, String> result = new HashMap<>();
    	if (template != null && template.getContent() != null) {
    		result = getTemplateAttributes(template.getContent(), attributeType);
    	}
        return result;
    }

	/**
	 * Maps each real attribute name to its bracket-form reference, running the four expressions of
	 * the chosen type in index order. The map is keyed by name, so a later shape overwrites an
	 * earlier one: x used as both ${question.data.x} and ${question.data['x']?y} ends up mapped to
	 * ${question.data['x']?y}.
	 */
	public static Map<String, String> getTemplateAttributes(String template, TemplateAttributeType attributeType) {
		Map<String, String> result = new HashMap<>();
		for (int i = 0; i <= DATA_ATTRIBUTE_NAME_REGEX.length - 1; i++) {
			String attributesRegExp = "";
			String formatRegExp = "";
			switch(attributeType) {
			case DATA:
				attributesRegExp = DATA_ATTRIBUTE_NAME_REGEX[i];
				formatRegExp = QUESTION_DATA[i];
				break;
			case PREV_DATA:
				attributesRegExp = PREV_DATA_ATTRIBUTE_NAME_REGEX[i];
				formatRegExp = QUESTION_PREV_DATA[i];
				break;
			case ALL_PREVIOUS_ANSWERS:
				attributesRegExp = ALL_PREVIOUS_ANSWERS_ATTRIBUTE_NAME_REGEX[i];
				formatRegExp = QUESTION_ALL_PREVIOUS_ANSWERS[i];
				break;
			case PREVIOUSLY_APPROVED_ANSWERS:
				attributesRegExp = PREVIOUSLY_APPROVED_ANSWERS_ATTRIBUTE_NAME_REGEX[i];
				formatRegExp = QUESTION_PREVIOUSLY_APPROVED_ANSWERS[i];
				break;
			default:
				break;
			}
			List<String> strings = parseParameters(template, attributesRegExp, 2);
			List<String> strings1 = new ArrayList<>();
			// Odd-indexed data patterns capture a default value in group 3; for answer lists only
			// index 3 captures one, in group 5.
			if (i % 2 == 1) {
				boolean answers = attributeType == TemplateAttributeType.ALL_PREVIOUS_ANSWERS
						|| attributeType == TemplateAttributeType.PREVIOUSLY_APPROVED_ANSWERS;
				if (!answers) {
					strings1 = parseParameters(template, attributesRegExp, 3);
				} else if (i == 3) {
					strings1 = parseParameters(template, attributesRegExp, 5);
				}
			}

			// Names and defaults come from two scans with the same expression, so entry j of each
			// belongs to one match; the key drops any ?modifier while the formatted value keeps
			// it.
			for (int j = 0; j < strings.size(); j++) {
				String realName = getRealAttributeName(strings.get(j), attributeType);
				if (j < strings1.size()) {
					result.put(realName, String.format(formatRegExp, strings.get(j), strings1.get(j)));
				} else {
					result.put(realName, String.format(formatRegExp, strings.get(j)));
				}
			}
		}
		return result;
	}

    public static String replaceTitle(String templateContent, String title) {
        // Replaces only text between "<h2>" and "</h2>" in a title that starts exactly with that
        // markup; the title is inserted literally, $ and \ included.
        return templateContent.replaceAll("(?<=<@instructions title=\"<h2>).*?(?=</h2>\">)", Matcher.quoteReplacement(title));
    }

    /**
     * Returns the first instructions title with all angle-bracket tags removed, so
     * title="<h2>Intro</h2>" gives Intro; with no match it returns an empty string.
     */
    public static String parseTemplateTitle(String templateContent) {
        StringBuilder stringBuilder = new StringBuilder(templateContent);
        Pattern pattern = Pattern.compile(INSTRUCTION_TITLE_REGEX);
        Matcher matcher = pattern.matcher(templateContent);
        String instructions = "";
        if (matcher.find()) {
            instructions = stringBuilder.substring(matcher.start(1), matcher.end(1));
        }
        return instructions.replaceAll(TAGS_REGEX, "");
    }

    /**
     * Escapes $ sign in question variables.
     */
    public static String escapeQuestionAttributes(String s) {

        // Replaces the $ that opens such an expression with ${'$'}, leaving the brace and the rest
        // after it, so ${question.data.x} becomes ${'$'}{question.data.x}.
        return s.replaceAll( "\\$(\\{[^\\{]*question\\.(data|prevData|(allPrevious|previouslyApproved)Answers))", "\\${'\\$'}$1");
    }

    private static Set<String> parseAll(String content, String regex, int group) {
        Set<String> result = new LinkedHashSet<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String name = matcher.group(group);
            result.add(name.trim());
        }
        return result;
    }

    /**
     * Unlike parseAll, keeps duplicates and match order, which lets getTemplateAttributes pair
     * names with defaults by index.
     */
    private static List<String> parseParameters(String content, String regex, int group) {
        List<String> result = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String name = matcher.group(group);
            result.add(name.trim());
        }
        return result;
    }
    
    /**
     * For the two answer types, drops everything from the first ? onward, so score?last becomes
     * score.
     */
    private static String getRealAttributeName(String string, TemplateAttributeType attributeType) {
    	String result;
    	switch(attributeType) {
    	case ALL_PREVIOUS_ANSWERS:
    		result = StringUtils.substringBefore(string, "?");
    		break;
    	case PREVIOUSLY_APPROVED_ANSWERS:
    		result = StringUtils.substringBefore(string, "?");
    		break;
    	default:
    		result = string;
    		break;
    	}
    	return result;
    }
}
