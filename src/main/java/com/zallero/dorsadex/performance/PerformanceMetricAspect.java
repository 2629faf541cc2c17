/*
 * Wraps methods annotated with PerformanceMetric or LogAllocatedMemory in around-advice. Timing
 * advice gets a Codahale timer from PerformanceMonitor and times the call. Allocation advice runs
 * only while the allocated-bytes report flag in PerformanceMetricsProperties is set. It measures
 * bytes allocated by the current thread during the call, logs the amount at trace level and passes
 * it to the monitor. Both name their meter from the annotation's value, or from the method's short
 * signature when the annotation is not found.
 */
package com.zallero.dorsadex.performance;

import com.codahale.metrics.Timer;
import com.dorsadex.service.properties.PerformanceMetricsProperties;
import com.dorsadex.utils.thread.ThreadMonitoringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.io.FileUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The type Performance metric aspect is responsible for method performance monitoring
 * and gathering memory allocation metrics.
 *
 */
@Aspect
@Component
public class PerformanceMetricAspect {

    @Autowired
    private PerformanceMonitor monitor;

    @Autowired
    private PerformanceMetricsProperties performanceMetricsProperties;

    @SuppressWarnings("checkstyle:descendanttoken")
    @Around("execution(@PerformanceMetric * *(..))")
    public Object doProfiling(ProceedingJoinPoint pjp) throws Throwable {
        PerformanceMetric annotation = getAnnotation(pjp, PerformanceMetric.class);

        // If the reflected method does not carry the annotation, the short signature string names
        // the meter instead.
        String meterName = annotation != null ? annotation.value() : pjp.getSignature().toShortString();
        Timer timer = monitor.getTimerFor(meterName);

        // Stopping the context in the finally block records the duration even when the advised
        // method throws.
        Timer.Context context = timer.time();
        try {
            return pjp.proceed();
        } finally {
            context.stop();
        }
    }

    @SuppressWarnings("checkstyle:descendanttoken")
    @Around("execution(@LogAllocatedMemory * *(..))")
    public Object logAllocatedMemory(ProceedingJoinPoint pjp) throws Throwable {
        // The flag is read on every call. While it is off, the method runs with no allocation
        // measurement.
        return performanceMetricsProperties.isThreadAllocatedBytesReport()
                ? proceedWithAllocationLog(pjp)
                : pjp.proceed();
    }

    private Object proceedWithAllocationLog(ProceedingJoinPoint pjp) throws Throwable {
        LogAllocatedMemory annotation = getAnnotation(pjp, LogAllocatedMemory.class);

        String meterName = annotation != null ? annotation.value() : pjp.getSignature().toShortString();

        // The counter is per thread, so only allocations made on the calling thread between the
        // two readings are counted. Work handed to other threads is not included.
        long initialAllocation = ThreadMonitoringUtils.getCurrentThreadAllocatedBytes();
        try {
            return pjp.proceed();
        } finally {
            long finalAllocation = ThreadMonitoringUtils.getCurrentThreadAllocatedBytes();
            // Example: readings of 10,000,000 and 12,500,000 bytes give an allocation of
            // 2,500,000.
            long allocation = finalAllocation - initialAllocation;
            // The logger is named after the class behind any proxy, not after the aspect, so that
            // class's log level controls this trace line.
            Class<?> targetClass = AopUtils.getTargetClass(pjp.getTarget());
            Logger logger = LoggerFactory.getLogger(targetClass.getName());
            logger.trace("Allocated {}", FileUtils.byteCountToDisplaySize(allocation));
            monitor.addAllocatedBytesMetric(meterName, allocation);
        }
    }

    private <T extends Annotation> T getAnnotation(ProceedingJoinPoint pjp, Class<T> annotationType) {
        // This cast holds because both pointcuts match only method executions.
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();

        return method.getAnnotation(annotationType);
    }

}
