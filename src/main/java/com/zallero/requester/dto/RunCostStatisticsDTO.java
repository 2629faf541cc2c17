/*
 * Extends the run's cost and record statistics with three assignment counts. It adds a price per
 * record derived from the inherited total cost and processed-record count.
 */
package com.zallero.requester.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Run statistics with the run's assignment counts.
 */
public class RunCostStatisticsDTO extends RunStatisticDTO {

    /**
     * These counts start at 0L and are not copied by the constructor, because the base copy only
     * covers base fields.
     */
    private Long totalNumberOfAssignments = 0L;
    private Long acceptedTotal = 0L;
    private Long answeredTotal = 0L;

    /**
     * Copies every base field from the given statistics, while the three counts start at zero; a
     * null argument throws NullPointerException in the base copy.
     */
    public RunCostStatisticsDTO(RunStatisticDTO runStatisticDTO) {
        super(runStatisticDTO);
    }

    /**
     * Total cost divided by the processed records, zero while no record is processed.
     */
    public BigDecimal getPricePerRecord() {
        Long processed = getCountProcessedRecords();
        // This guard avoids the ArithmeticException that BigDecimal.divide throws for a zero
        // divisor.
        if (processed == null || processed == 0L) {
            return BigDecimal.ZERO;
        }
        // Example: reward 7.5 plus bonus 2.5 gives a cost of 10, and with 3 processed records the
        // result is 3.3333, rounded half-up to four decimal places.
        return getTotalCost().divide(BigDecimal.valueOf(processed), 4, RoundingMode.HALF_UP);
    }

    public Long getTotalNumberOfAssignments() {
        return totalNumberOfAssignments;
    }

    public void setTotalNumberOfAssignments(Long totalNumberOfAssignments) {
        this.totalNumberOfAssignments = totalNumberOfAssignments;
    }

    public Long getAcceptedTotal() {
        return acceptedTotal;
    }

    public void setAcceptedTotal(Long acceptedTotal) {
        this.acceptedTotal = acceptedTotal;
    }

    public Long getAnsweredTotal() {
        return answeredTotal;
    }

    public void setAnsweredTotal(Long answeredTotal) {
        this.answeredTotal = answeredTotal;
    }
}
