package com.zallero.requester.service.event;

import com.zallero.requester.model.AwsEventNotification;

/**
 * Declares one operation that takes an AwsEventNotification and returns nothing.
 */
public interface IMailEventGenerationService {

    void createHitReturnMailEvent(AwsEventNotification notification);

}
