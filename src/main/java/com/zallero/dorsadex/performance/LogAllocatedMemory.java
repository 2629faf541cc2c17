package com.zallero.dorsadex.performance;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Records the bytes the calling thread allocates during each call of the method under the given
 * meter name (see PerformanceMetricAspect).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogAllocatedMemory {

	/**
	 * The meter name.
	 */
	String value();
}
