package com.zallero.objective;

import com.zallero.requester.model.AwsHit;

import java.util.Collection;

/**
 * Receives HITs already published, so it sends notifications only and does not publish.
 */
public interface IReworkHitService {
    /**
     * Called to notify about HITs published on worker's plaform
     * @param hits
     */
    void sendReworkNotifications(Collection<AwsHit> hits);
}
