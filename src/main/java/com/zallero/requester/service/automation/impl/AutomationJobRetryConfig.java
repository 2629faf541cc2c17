package com.zallero.requester.service.automation.impl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * The retry of removing an automation job record from its data store: 3 attempts, one second apart.
 */
@Configuration
public class AutomationJobRetryConfig {

    @Bean
    public RetryTemplate automationRecordRemoveRetry() {
        FixedBackOffPolicy backOff = new FixedBackOffPolicy();
        backOff.setBackOffPeriod(1000L);

        RetryTemplate template = new RetryTemplate();
        // Three attempts in total, the first one included; the two waits of 1000 ms make about two
        // seconds before giving up.
        template.setRetryPolicy(new SimpleRetryPolicy(3));
        template.setBackOffPolicy(backOff);
        return template;
    }
}
