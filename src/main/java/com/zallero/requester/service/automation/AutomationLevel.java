/*
 * Three automation levels, each pairing a numeric rank from 1 to 3 with a display name and a risk
 * style name.
 */
package com.zallero.requester.service.automation;

public enum AutomationLevel {
    LOW(1, "Low", "danger"),
    MEDIUM(2, "Medium", "warning"),
    HIGN(3, "High", "success");

    private int level;
    private String levelName;
    private String riskName;

    AutomationLevel(int pLevel, String pLevelName, String riskName) {
        this.level = pLevel;
        this.levelName = pLevelName;
        this.riskName = riskName;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getRiskName() {
        return riskName;
    }
}
