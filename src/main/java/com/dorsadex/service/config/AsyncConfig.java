package com.dorsadex.service.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Runs @Async methods on a thread of their own.
 */
@Configuration
@EnableAsync(proxyTargetClass = true)
public class AsyncConfig {
}
