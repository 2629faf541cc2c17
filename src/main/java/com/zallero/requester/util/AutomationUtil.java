/*
 * Derives the data store name for an automation run. An explicitly configured name wins; otherwise
 * the campaign or definition title is normalized into a lowercase identifier of at most 57
 * characters.
 */
package com.zallero.requester.util;

import com.zallero.requester.model.Run;

public class AutomationUtil {

    private AutomationUtil() {
    }

    public static String getDataStoreName(String dataStoreName, String definitionTitle) {
        return dataStoreName != null ? dataStoreName : normalize(definitionTitle);
    }

    public static String getDataStoreName(Run run) {
        String dataStoreName = run.getActiveCampaign().getAutomationDataStoreName();
        return dataStoreName != null ? dataStoreName : getNormalizedDataStoreTitle(run);
    }

    private static String getNormalizedDataStoreTitle(Run run) {
        String title = run.getActiveCampaign().getTitle();
        return normalize(title);
    }

    /**
     * Example: " Sales Report v1.2! " becomes "sales_report_v1_2!" after trimming, replacing
     * spaces and dots with underscores and lowercasing. It then becomes "sales_report_v1_2" once
     * non-word characters are dropped, and only longer results are cut to 57 characters.
     */
    public static String normalize(String title) {
        String dataStoreName = title.trim().replace(" ", "_").toLowerCase();
        dataStoreName = dataStoreName.replace(".", "_");
        dataStoreName = dataStoreName.replaceAll("[\\W]", "");

        int maxValue = 57;
        dataStoreName = dataStoreName.substring(0, Math.min(maxValue, dataStoreName.length()));
        return dataStoreName;
    }
}
