/*
 * Per-source gate: takeAndAdd blocks a step until it may run, and stop retires the gate.
 */
package com.zallero.crowdcontrol.webharvest.policy;

import java.util.Date;

public interface IThrottlingQueue {

    void takeAndAdd(Long stepId, Date startDate);

    void stop();
}
