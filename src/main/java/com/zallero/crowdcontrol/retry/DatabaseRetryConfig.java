package com.zallero.crowdcontrol.retry;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.LockTimeoutException;
import javax.persistence.PessimisticLockException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * Turns on the retry annotations and declares the template that retries a database write when a row could
 * not be locked: the same 3 attempts, 200 ms apart and doubling, as {@link RetryFailedDbLock}.
 */
@Configuration
@EnableRetry(proxyTargetClass = true)
public class DatabaseRetryConfig {

	@Bean
	public RetryTemplate databaseRetryTemplate() {
		Map<Class<? extends Throwable>, Boolean> retryOn = new HashMap<>();
		retryOn.put(PessimisticLockingFailureException.class, true);
		retryOn.put(PessimisticLockException.class, true);
		// Keep this list the same as the one in RetryFailedDbLock.
		retryOn.put(LockTimeoutException.class, true);

		ExponentialBackOffPolicy backOff = new ExponentialBackOffPolicy();
		backOff.setInitialInterval(200L);
		// The waits are 200 ms before the second attempt and 400 ms before the third.
		backOff.setMultiplier(2d);

		RetryTemplate template = new RetryTemplate();
		// 3 is the total number of attempts, including the first. The true flag also retries when
		// one of these exceptions appears anywhere in the cause chain.
		template.setRetryPolicy(new SimpleRetryPolicy(3, retryOn, true));
		template.setBackOffPolicy(backOff);
		return template;
	}
}
