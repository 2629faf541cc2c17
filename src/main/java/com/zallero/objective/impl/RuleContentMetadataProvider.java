/*
 * Inspects the text of a business rule to tell which data the rule refers to, so callers can
 * prepare only what the rule needs. Most checks are plain substring searches on the rule content.
 * The statistic checks build their search labels from a DistributionTime value. Two checks scan
 * the content line by line with a regular expression anchored at the start of the line. The class
 * keeps no state and is reached through a single shared instance.
 */
package com.zallero.objective.impl;

import com.zallero.requester.model.BusinessRule;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RuleContentMetadataProvider {

    /**
     * Time windows for statistics, where days gives the window length; the lifetime entries use 0
     * and Task uses -1. An entry's scope is read from the first letter of its name, so Task
     * belongs to none of the four scopes.
     */
    public static enum DistributionTime {
        Task(-1), WorkerPastDay(1), WorkerPast3Day(3), WorkerPastWeek(7), WorkerPastMonth(30), WorkerPast3Month(90), WorkerLifetime(
                0), RunPastDay(1), RunPast3Day(3), RunPastWeek(7), RunPastMonth(30), RunPast3Month(90), RunLifetime(0), CampaignPastDay(
                1), CampaignPast3Day(3), CampaignPastWeek(7), CampaignPastMonth(30), CampaignPast3Month(90), CampaignLifetime(
                0), UseCasePastDay(1), UseCasePast3Day(3), UseCasePastWeek(7), UseCasePastMonth(30), UseCasePast3Month(
                90), UseCaseLifetime(0);

        public int        days;

        private DistributionTime(int days) {
            this.days = days;
        }

        public boolean isWorkerScope() {
            return name().startsWith("W");
        }

        public boolean isRunScope() {
            return name().startsWith("R");
        }

        public boolean isCampaignScope() {
            return name().startsWith("C");
        }

        public boolean isUsecaseScope() {
            return name().startsWith("U");
        }
    }

    /**
     * Eagerly created instance returned by getInstance; the constructor is private, so this is the
     * only instance.
     */
    private static RuleContentMetadataProvider instance                             = new RuleContentMetadataProvider();

    /**
     * Both patterns are anchored at the start of a line after optional whitespace, so a call
     * preceded by other code on the same line does not match.
     */
    private static final String                USE_PREV_ANSWER_REGEXP               = "^\\s*"
                                                                                            + "\\$ctx.addProperty\\(RuleContext.USE_PREV_ANSWERS\\s*,\\s*true\\);";
    private static final String                APPEND_NON_ADJUDICATION_FIELDS_REGEXP = "^\\s*"
                                                                                            + "\\$ctx.addProperty\\(RuleContext.NON_ADJUDICATED_FIELDS\\s*,";

    private RuleContentMetadataProvider() {

    }

    public static RuleContentMetadataProvider getInstance() {
        return instance;
    }

    /**
     * These checks match anywhere in the content, including inside longer identifiers; for
     * example, isWorkerQualificationUsed is true for any text that contains Qualification.
     */
    public boolean isCampaignResponseTimeUsed(BusinessRule rule) {
        return rule.getContent().contains("campaignResponseTime");
    }

    public boolean isRunResponseTimeUsed(BusinessRule rule) {
        return rule.getContent().contains("runResponseTime");
    }

    public boolean isAggregatedWorkerStatisticsUsed(BusinessRule rule) {
        return rule.getContent().contains("aggregatedWorkerStatistics");
    }

    public boolean isCampaignRelativeRankUsed(BusinessRule rule) {
        return rule.getContent().contains("campaignRelativeRank");
    }

    public boolean isRunRelativeRankUsed(BusinessRule rule) {
        return rule.getContent().contains("runRelativeRank");
    }

    public boolean isWorkerQualificationUsed(BusinessRule rule) {
        return rule.getContent().contains("Qualification");
    }

    public boolean isRunStatisticUsed(BusinessRule rule) {
        return rule.getContent().contains("runStatistic");
    }

    public boolean isCampaignStatisticUsed(BusinessRule rule) {
        return rule.getContent().contains("campaignStatistic");
    }

    public boolean isWorkerStatisticUsed(BusinessRule rule) {
        return rule.getContent().contains("workerStatistic");
    }

    public boolean isUseCaseStatisticUsed(BusinessRule rule) {
        return rule.getContent().contains("useCaseStatistic");
    }

    public boolean isWorkerAnswerDistributionUsed(BusinessRule rule) {
        return rule.getContent().contains("workerAnswerDistribution");
    }

    public boolean isRunBaseWorkerAnswerDistributionUsed(BusinessRule rule) {
        return rule.getContent().contains("runWorkerAnswerDistribution");
    }

    public boolean isCampaignBaseWorkerAnswerDistributionUsed(BusinessRule rule) {
        return rule.getContent().contains("campaignWorkerAnswerDistribution");
    }

    public boolean isModerationRule(BusinessRule rule) {
        // Only the exact form with the argument true and a trailing semicolon counts as a
        // moderation rule.
        return rule.getContent().contains(".setModeration(true);");
    }

    public boolean isPrevWorkersUsed(BusinessRule rule) {
        return rule.getContent().contains(".getPrevWorkers(");
    }

    /**
     * First looks for qualification access through the lifetime label, which exists only for the
     * four lifetime values. Then it looks through the $rac.getStatistic call for the given window.
     * Either form is accepted both as a getter and as a property.
     */
    public boolean isQualificationStatisticsUsed(BusinessRule rule, DistributionTime type) {
        String content = rule.getContent();
        String statisticsLabel = getStatisticsLabel(type);
        if (statisticsLabel != null) {
            if (content.contains(statisticsLabel + ".getQualificationStatistics()")
                    || content.contains(statisticsLabel + ".qualificationStatistics")
                    || content.contains(statisticsLabel + ".getQualifications()")
                    || content.contains(statisticsLabel + ".qualifications")) {
                return true;
            }
        }
        String assignmentStatisticsLabel = getAssignmentStatisticsLabel(type);
        if (content.contains(assignmentStatisticsLabel + ".getQualificationStatistics()")
                || content.contains(assignmentStatisticsLabel + ".qualificationStatistics")
                || content.contains(assignmentStatisticsLabel + ".qualifications")
                || content.contains(assignmentStatisticsLabel + ".getQualifications()")) {
            return true;
        }
        return false;

    }

    /**
     * For a lifetime window, any mention of the matching label is enough. Otherwise, or when the
     * label is absent, the content must contain the quoted call, for example
     * $rac.getStatistic("RunPastWeek") for RunPastWeek.
     */
    public boolean isStatisticUsed(BusinessRule rule, DistributionTime type) {
        boolean result = false;
        String content = rule.getContent();
        String statisticsLabel = getStatisticsLabel(type);
        if (statisticsLabel != null) {
            result = content.contains(statisticsLabel);
            if (result) {
                return result;
            }
        }
        String assignmentStatisticsLabel = getAssignmentStatisticsLabel(type);
        return content.contains(assignmentStatisticsLabel);

    }

    private String getAssignmentStatisticsLabel(DistributionTime type) {
        return "$rac.getStatistic(\"" + type.name() + "\")";
    }

    /**
     * Each label leaves out the first letter, so orkerStatistic matches both workerStatistic and
     * WorkerStatistic. Windows that are not lifetime windows have no label and return null.
     */
    private String getStatisticsLabel(DistributionTime type) {
        switch (type) {
        case WorkerLifetime:
            return "orkerStatistic";
        case RunLifetime:
            return "unStatistic";
        case CampaignLifetime:
            return "ampaignStatistic";
        case UseCaseLifetime:
            return "seCaseStatistic";
        default:
            return null;
        }
    }

    /**
     * Matches only the exact call with the window name in double quotes and no spaces inside the
     * parentheses.
     */
    public boolean isAnswerDistributionStatisticUsed(BusinessRule rule, DistributionTime type) {
        return rule.getContent().contains("$rac.getAnswerDistribution(\"" + type.name() + "\")");
    }

    public boolean isPrevAnswerForRecursiveRunUsed(BusinessRule rule) {
        return isRuleLineMatchesRegexp(rule, USE_PREV_ANSWER_REGEXP);
    }

    public boolean isAppendNonAdjudicatedFields(BusinessRule rule) {
        return isRuleLineMatchesRegexp(rule, APPEND_NON_ADJUDICATION_FIELDS_REGEXP);
    }

    /**
     * Runs regexp for each line of rule content and returns true if one of them matches
     * 
     * @param rule
     * @param rowMatchRegexp
     * @return
     */
    private boolean isRuleLineMatchesRegexp(BusinessRule rule, String rowMatchRegexp) {
        boolean result = false;
        // Both \n and \r act as delimiters, so \r\n and \n line endings split the same way and
        // empty lines never come back as tokens.
        StringTokenizer tkn = new StringTokenizer(rule.getContent(), "\n\r");
        Pattern pattern = Pattern.compile(rowMatchRegexp);
        while (tkn.hasMoreElements()) {
            String row = tkn.nextToken();
            // Blank lines are skipped, and the first matching line ends the scan.
            if (!StringUtils.isNotBlank(row)) {
                continue;
            }
            Matcher matcher = pattern.matcher(row);
            if (matcher.find()) {
                result = true;
                break;
            }
        }
        return result;
    }

}
