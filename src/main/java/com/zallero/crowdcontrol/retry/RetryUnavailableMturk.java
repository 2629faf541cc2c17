package com.zallero.crowdcontrol.retry;

import com.zallero.crowdcontrol.mturk.exception.ServiceUnavailableException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

/**
 * Retries the method while the crowd marketplace answers that it is unavailable: 5 attempts, 1 s apart, doubling.
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Retryable(value = ServiceUnavailableException.class, maxAttempts = 5, backoff = @Backoff(delay = 1000L, multiplier = 2d))
public @interface RetryUnavailableMturk {
}
