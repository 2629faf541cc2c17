package com.zallero.crowdcontrol.retry;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.persistence.LockTimeoutException;
import javax.persistence.PessimisticLockException;

import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

/**
 * Retries the method when the database could not lock a row (lock wait timeout or deadlock): 3 attempts,
 * 200 ms apart, doubling.
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Retryable(value = { PessimisticLockingFailureException.class, PessimisticLockException.class, LockTimeoutException.class },
		maxAttempts = 3, backoff = @Backoff(delay = 200L, multiplier = 2d))
public @interface RetryFailedDbLock {
}
