/*
 * Reads flags that are written as marker text inside a BusinessRule's content. Most checks are
 * plain substring tests on that content, while split and join group names and streaming settings
 * are pulled out with precompiled regular expressions. The class holds only constants, patterns
 * and a logger, so calls can come in any order.
 */
package com.zallero.objective.util;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.StreamingSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleContextFlagUtils {
	private final static Logger logger = LoggerFactory.getLogger(RuleContextFlagUtils.class);
	private static final String USE_ONLY_LAST_SNAPSHOT_ROOT_DATA = "RuleContext.USE_ONLY_LAST_SNAPSHOT_ROOT_DATA";
	@Deprecated
	private static final String USE_ONLY_LAST_RUN_DATA = "RuleContext.USE_ONLY_LAST_RUN_DATA";
	public static final String SPLIT_DATA = "RuleContext.SPLIT_DATA";
	private static final String FLAG_MODERATION = "RuleContext.MODERATION";
	public static final String SPLIT_RULE = "RuleContext.SPLIT_RULE";
	public static final String JOIN_RULE = "RuleContext.JOIN_RULE";
	/**
	 * Matches a line holding the marker and captures whatever follows it, after an optional ':',
	 * up to the end of that line; MULTILINE makes ^ and $ work per line.
	 */
	private static final Pattern SPLIT_GROUP_NAME_REGEPX = Pattern.compile("^.*" + Pattern.quote(SPLIT_RULE) + "\\:?(.*)$", Pattern.MULTILINE); // For multiline enable Pattern.MULTILINE
	private static final Pattern JOIN_GROUP_NAME_REGEPX = Pattern.compile("^.*" + Pattern.quote(JOIN_RULE) + "\\:?(.*)$", Pattern.MULTILINE); // For multiline enable Pattern.MULTILINE
	/**
	 * Group name used when the marker is present but no name follows it.
	 */
	private static final String DEFAULT_SPLIT_JOIN_GROUP = "__DEFAULT__";
	public static final String APPROVE_ALL_RULE = "RuleContext.APPROVE_ALL_RULE";
	private static final String NO_STREAMING_RULE = "RuleContext.NO_STREAMING_RULE";
	private static final String STREAMING = "RuleContext.STREAMING";
	/**
	 * Matches the marker, a ':', one or more digits and an optional '%', e.g.
	 * "RuleContext.STREAMING:25%".
	 */
	private static final Pattern STREAMING_VALUE_REGEPX = Pattern.compile(Pattern.quote(STREAMING) + "\\:([\\d]+)(\\%?)", Pattern.MULTILINE);

	/**
	 * Content must not be null here, unlike in isSplitData.
	 */
	public static boolean isModeration(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.FLAG_MODERATION);
	}

	public static boolean isSplitData(BusinessRule rule) {
		if (rule.getContent() != null) {
			return rule.getContent().contains(RuleContextFlagUtils.SPLIT_DATA);
		} else {
			return false;
		}
	}

	public static boolean isJoinRule(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.JOIN_RULE);
	}

	public static boolean isSplitRule(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.SPLIT_RULE);
	}

	/**
	 * Flag to indicate use imported data collected from last run
	 */
	public static boolean isOnlyLastRunData(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.USE_ONLY_LAST_RUN_DATA);
	}

	/**
	 * Flag to indicate use imported data collected from last snapshot/scan
	 */
	public static boolean isOnlyLastSnapshotRootData(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.USE_ONLY_LAST_SNAPSHOT_ROOT_DATA);
	}

	/**
	 * Split rule group name
	 */
	public static String getSplitGroupName(BusinessRule rule) {
		// Only the first matching line counts: "RuleContext.SPLIT_RULE: groupA" gives "groupA",
		// the bare marker gives "__DEFAULT__", and no marker gives null.
		Matcher matcher = RuleContextFlagUtils.SPLIT_GROUP_NAME_REGEPX.matcher(rule.getContent());
		if (matcher.find()) {
			String result = matcher.group(1).trim();
			if (result.isEmpty()) {
				result = DEFAULT_SPLIT_JOIN_GROUP;
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Re-join rule group name
	 */
	public static String getJoinGroupName(BusinessRule rule) {
		// Same rules as getSplitGroupName: "RuleContext.JOIN_RULE:g2" gives "g2", the bare marker
		// gives "__DEFAULT__", and no marker gives null.
		Matcher matcher = RuleContextFlagUtils.JOIN_GROUP_NAME_REGEPX.matcher(rule.getContent());
		if (matcher.find()) {
			String result = matcher.group(1).trim();
			if (result.isEmpty()) {
				result = DEFAULT_SPLIT_JOIN_GROUP;
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Flag for approve all
	 */
	public static boolean isApproveAllRule(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.APPROVE_ALL_RULE);
	}
	
	/**
	 * Flag for no streaming
	 */
	public static boolean isNoStreamingRule(BusinessRule rule) {
		return rule.getContent().contains(RuleContextFlagUtils.NO_STREAMING_RULE);
	}

	/**
	 * Returns streaming settings extracted from rule content. Returns null if
	 * flag not exists or not filled correct.
	 */
	public static StreamingSettings getRuleStreamingSettings(BusinessRule rule) {
		// "RuleContext.STREAMING:10" yields 10 tasks and "RuleContext.STREAMING:10%" yields 10
		// percent; a marker without ':' and digits does not match, so null comes back.
		Matcher matcher = RuleContextFlagUtils.STREAMING_VALUE_REGEPX.matcher(rule.getContent());
		if (matcher.find()) {
			String streamingVal = matcher.group(1).trim(); 
			if (streamingVal.isEmpty()) {
				return null;
			}
			StreamDescription.ValueType streamingType = StreamDescription.ValueType.Tasks;
			// Group 2 is either "%" or empty, so any non-empty value means percents.
			if (!matcher.group(2).trim().isEmpty()) { // match group == '%'
				streamingType = StreamDescription.ValueType.Percents;
			}
			try {
				// Digit strings too large for an int throw here; they are logged at debug level
				// and give null.
				int value = Integer.parseInt(streamingVal);
				return new StreamingSettings(value, streamingType);
			} catch (NumberFormatException nfe) {
				logger.debug("Could not parse rule {} RuleContext.STREAMING value {}", rule.getName(), streamingVal);
				return null;
			}
		} else {
			return null;
		}
	}

}
