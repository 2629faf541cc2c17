/*
 * Holds a run's reward, bonus and liability as BigDecimal amounts, together with its record counts
 * and completion ratio, as a mutable bean. A copy constructor lets a subclass start from an
 * existing instance. The total cost is derived on each call from reward and bonus.
 */
package com.zallero.requester.dto;

import java.math.BigDecimal;

/**
 * Cost and record counts of a run.
 */
public class RunStatisticDTO {

    /**
     * The amounts start at BigDecimal.ZERO so that getTotalCost and arithmetic in subclasses get a
     * number when nothing was set.
     */
    private BigDecimal reward = BigDecimal.ZERO;
    private BigDecimal bonus = BigDecimal.ZERO;
    private BigDecimal liability = BigDecimal.ZERO;
    private Long countRecords = 0L;
    private Long countProcessedRecords = 0L;
    private Long countGoldRecords = 0L;
    private Long countTotalRecords = 0L;
    /**
     * The ratio has no default, so it stays null until set, unlike the counts above.
     */
    private Double completedSubmissionsRatio;

    public RunStatisticDTO() {
    }

    /**
     * Field values are shared, not cloned, but BigDecimal, Long and Double are immutable, so
     * neither object can change the other's values. A null source throws NullPointerException.
     */
    public RunStatisticDTO(RunStatisticDTO source) {
        this.reward = source.reward;
        this.bonus = source.bonus;
        this.liability = source.liability;
        this.countRecords = source.countRecords;
        this.countProcessedRecords = source.countProcessedRecords;
        this.countGoldRecords = source.countGoldRecords;
        this.countTotalRecords = source.countTotalRecords;
        this.completedSubmissionsRatio = source.completedSubmissionsRatio;
    }

    /**
     * Rewards plus bonuses paid.
     */
    public BigDecimal getTotalCost() {
        // A null reward or bonus is skipped rather than failing: with reward 4.00 and bonus null,
        // the result is 4.00. Liability is never added.
        BigDecimal total = BigDecimal.ZERO;
        if (reward != null) {
            total = total.add(reward);
        }
        if (bonus != null) {
            total = total.add(bonus);
        }
        return total;
    }

    public BigDecimal getReward() {
        return reward;
    }

    public void setReward(BigDecimal reward) {
        this.reward = reward;
    }

    public BigDecimal getBonus() {
        return bonus;
    }

    public void setBonus(BigDecimal bonus) {
        this.bonus = bonus;
    }

    public BigDecimal getLiability() {
        return liability;
    }

    public void setLiability(BigDecimal liability) {
        this.liability = liability;
    }

    public Long getCountRecords() {
        return countRecords;
    }

    public void setCountRecords(Long countRecords) {
        this.countRecords = countRecords;
    }

    public Long getCountProcessedRecords() {
        return countProcessedRecords;
    }

    public void setCountProcessedRecords(Long countProcessedRecords) {
        this.countProcessedRecords = countProcessedRecords;
    }

    public Long getCountGoldRecords() {
        return countGoldRecords;
    }

    public void setCountGoldRecords(Long countGoldRecords) {
        this.countGoldRecords = countGoldRecords;
    }

    public Long getCountTotalRecords() {
        return countTotalRecords;
    }

    public void setCountTotalRecords(Long countTotalRecords) {
        this.countTotalRecords = countTotalRecords;
    }

    public Double getCompletedSubmissionsRatio() {
        return completedSubmissionsRatio;
    }

    public void setCompletedSubmissionsRatio(Double completedSubmissionsRatio) {
        this.completedSubmissionsRatio = completedSubmissionsRatio;
    }
}
