/*
 * Declares one bulk update that returns an int and takes a retract flag.
 */
package com.zallero.requester.service.task;

public interface IReviewableHitMarkingService {

    int updateNotLinkedHits(boolean shouldRetract);

}
