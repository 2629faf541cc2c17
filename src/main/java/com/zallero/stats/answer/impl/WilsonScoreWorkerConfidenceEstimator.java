/*
 * Estimates a worker's probability of answering correctly as the lower bound of the Wilson score
 * interval for their correct/total record, at the confidence level configured in StatProperties.
 */
package com.zallero.stats.answer.impl;

import com.zallero.stats.answer.WorkerConfidenceEstimator;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.dorsadex.service.properties.StatProperties;

import org.apache.commons.math3.stat.interval.ConfidenceInterval;
import org.apache.commons.math3.stat.interval.WilsonScoreInterval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WilsonScoreWorkerConfidenceEstimator implements WorkerConfidenceEstimator {

    private final StatProperties statProperties;

    @Autowired
    public WilsonScoreWorkerConfidenceEstimator(StatProperties statProperties){
        this.statProperties = statProperties;
    }

    @Override
    public double estimateWorkerConfidence(long correctAnswers, long totalAnswers) {
        // Requires at least one answer and no more correct answers than total; counts beyond int
        // range fail the checked casts below.
        Preconditions.checkArgument(totalAnswers > 0, "Cannot give estimation without answers");
        Preconditions.checkArgument(correctAnswers <= totalAnswers,
                "Correct answers cannot be greater than total");
        int total = Ints.checkedCast(totalAnswers);
        int success = Ints.checkedCast(correctAnswers);
        ConfidenceInterval interval = new WilsonScoreInterval()
                .createInterval(total, success, statProperties.getConfidenceLevel());
        double lowerBound = interval.getLowerBound();
        // Snaps floating-point noise near zero, such as the bound for zero correct answers, to
        // exactly 0.
        if(Math.abs(lowerBound) < 1e-9){
            return 0.0d;
        }
        return lowerBound;
    }

}
