/*
 * Static helpers for Drools rules. They build a knowledge base from DRL text or from classpath
 * rule and rule-flow files, failing with a RuntimeException when the builder reports errors. They
 * also count how a worker's assignment scores against gold questions, pull outcome names out of
 * rule text, detect a named-rule marker, and form the property key for an answer's comparator
 * value type.
 */
package com.zallero.objective.impl;

import com.zallero.objective.model.RuleAssigmentContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleQuestionContext;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.compiler.PackageBuilderConfiguration;
import org.drools.io.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleUtils {

	private static final Logger logger = LoggerFactory.getLogger(RuleUtils.class);
    /**
     * Captures the quoted name passed to sendResultTo, which may contain only word characters and
     * whitespace. For example, .sendResultTo( "Approved") captures "Approved".
     */
    private static final String OUTCOME_PATTERN = "\\.sendResultTo\\s*\\(\\s*\"([\\w\\d\\s]*)\"";
    private static final int OUTCOME_ID_GROUP = 1;
    private static final String ANSWER_TYPE_PROPERTY = "COMPARATOR_ANSWER_VALUE_TYPE_";
    
    public static KnowledgeBase readKnowledgeBaseFromFile(String ruleFileName) {
    	return readKnowledgeBaseFromFile(ruleFileName, null);
    }
    
	/**
	 * Non-strict MVEL is configured so the text compiles with the relaxed dialect. All builder
	 * errors are logged and joined with ";" into a single RuntimeException message. The text is
	 * converted with the platform default charset.
	 */
	public static KnowledgeBase readKnowledgeBaseFromString(String ruleContent) {
		KnowledgeBuilder kbuilder;
		try {
			Properties props = new Properties();
			props.put("drools.dialect.mvel.strict", "false");
			PackageBuilderConfiguration config = new PackageBuilderConfiguration(props);
			
			kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder(config);
			kbuilder.add(ResourceFactory.newByteArrayResource(ruleContent.getBytes()), ResourceType.DRL);
			KnowledgeBuilderErrors errors = kbuilder.getErrors();
			if (!errors.isEmpty()) {
				StringBuilder str = new StringBuilder();
				for (KnowledgeBuilderError error : errors) {
					logger.error(error.getMessage());
					str.append(error.getMessage()).append(';');
				}
				throw new RuntimeException(str.toString());
			}
		} catch (Exception e) {
			// Runtime exceptions, including the error-list exception above, pass through
			// unchanged, and only checked exceptions are wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
		KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase();
		kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());
		return kbase;
	}

	/**
	 * Both files are loaded from the classpath: the DRL always, and the DRF rule flow only when
	 * its name is non-null. The error exception is caught below and wrapped again in another
	 * RuntimeException.
	 */
	public static KnowledgeBase readKnowledgeBaseFromFile(String ruleFileName, String ruleFlowFileName) {
		KnowledgeBuilder kbuilder;
		try {
			kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
			kbuilder.add(ResourceFactory.newClassPathResource(ruleFileName), ResourceType.DRL);

			if (ruleFlowFileName != null) {
				kbuilder.add(ResourceFactory.newClassPathResource(ruleFlowFileName), ResourceType.DRF);
			}

			KnowledgeBuilderErrors errors = kbuilder.getErrors();
			if (!errors.isEmpty()) {
				for (KnowledgeBuilderError error : errors) {
					logger.error(error.getMessage());
				}
				throw new RuntimeException("Could not parse knowledge.");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase();
		kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());
		return kbase;
	}

	/**
	 * Finds how many provided answers match the correct answers of the gold questions.
	 * 
	 * @return The number of provided answers that match the gold question correct answers.
	 */
	public static int getRightGoldAnswersCount(RuleAssigmentContext ruleAssigmentContext) {
		RuleContext ruleContext = ruleAssigmentContext.getParent();
		int rightGoldAnswers = 0;
		for (RuleQuestionContext rqc : ruleContext.getAnswers()) {
			// Ensure that the question is a gold question
			if (!rqc.isGoldQuestion())
				continue;
			boolean neutral = false;
			for (String neutralAnswer : ruleContext.getGoldNeutralAnswers()) {
				if (ruleAssigmentContext.hasValue(rqc.getIdentifier(), neutralAnswer) != 0) {
					neutral = true;
					break;
				}
			}
			if (!neutral) {
				if (ruleAssigmentContext.hasValue(rqc.getIdentifier(), rqc.getInAdvanceKnownValue()) != 0) {
					++rightGoldAnswers;
				}
			}
		}

		return rightGoldAnswers;
	}

	/**
	 * Finds how many provided answers do not match the correct answers of the gold questions.
	 * 
	 * @return The number of provided answers that do not match the gold question correct answers.
	 */
	public static int getWrongGoldAnswersCount(RuleAssigmentContext ruleAssigmentContext) {
		RuleContext ruleContext = ruleAssigmentContext.getParent();
		int wrongGoldAnswers = 0;
		for (RuleQuestionContext rqc : ruleContext.getAnswers()) {
			// Ensure that the question is a gold question
			if (!rqc.isGoldQuestion())
				continue;
			boolean neutral = false;
			for (String neutralAnswer : ruleContext.getGoldNeutralAnswers()) {
				if (ruleAssigmentContext.hasValue(rqc.getIdentifier(), neutralAnswer) != 0) {
					neutral = true;
					break;
				}
			}
			if (!neutral) {

				if (ruleAssigmentContext.hasValue(rqc.getIdentifier(), rqc.getInAdvanceKnownValue()) == 0) {
					++wrongGoldAnswers;
				}
			}
		}
		return wrongGoldAnswers;
	}	

    /**
     * Collects every distinct outcome name across all matches; duplicates collapse into the set.
     */
    public static Set<String> getOutcomesFromContent(String ruleContent) {
        Set<String> outcomes = new HashSet<>();
        Matcher matcher = Pattern.compile(OUTCOME_PATTERN).matcher(ruleContent);
        while(matcher.find()) {
            outcomes.add(matcher.group(OUTCOME_ID_GROUP));
        }
        return outcomes;
    }

	/**
	 * Checks whether the rule content contains the named-rule marker for the given name.
	 * */
	public static boolean isNamedRule(String ruleContent, String name) {
		final String prefix = "# RuleContext.NAMED_RULE:";

		// This is a plain substring test, so the name "A" also matches a marker for "AB".
		return ruleContent.contains(prefix + name);
	}
	
	/**
	 * Upper-cases the code, so "color" gives "COMPARATOR_ANSWER_VALUE_TYPE_COLOR".
	 */
	public static String getAnswerTypeMultivalueProperty(String answerCode) {
		return ANSWER_TYPE_PROPERTY + answerCode.toUpperCase();
	}	

}
