package com.zallero.requester.service.rule;

import java.util.Arrays;
import java.util.List;

/**
 * Enum describing potential outcomes of adjudication of work item
 */
public enum OutcomeName {
    SUCCESS("Straight through processing", "Success"),
    FAILURE("Manual exception", "Failure"),
    PARTIAL_SUCCESS("Bot assisted exception", "Partial Success");

    /**
     * Current display title; AUTOMATION_OUTCOMES and isSameOutcome match it.
     */
    private String title;
    /**
     * Previous title, still accepted so values stored under it keep matching.
     */
    private String oldTitle;

    /**
     * Lists both current and old titles of all outcomes, so a check against it accepts either
     * form.
     */
    public static List<String> AUTOMATION_OUTCOMES = Arrays.asList(new String[]{
            SUCCESS.title,
            FAILURE.title,
            PARTIAL_SUCCESS.title,
            SUCCESS.oldTitle,
            FAILURE.oldTitle,
            PARTIAL_SUCCESS.oldTitle,
    });

    /**
     * Checks whether passed outcome id
     * matches the title or the old title of this enum value
     *
     * @param outcomeId
     * @return
     */
    public boolean isSameOutcome(String outcomeId) {
        // Case sensitive. A null outcomeId returns false.
        return title.equals(outcomeId) || oldTitle.equals(outcomeId);
    }

    public String getTitle() {
        return title;
    }

    OutcomeName(String title, String oldTitle) {
        this.title = title;
        this.oldTitle = oldTitle;
    }
}
