/*
 * Provides a UTC Clock bean, so code gets the current instant through an injected Clock instead of
 * the system default zone.
 */
package com.dorsadex.service.config;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for time management.
 */
@Configuration
public class TimeConfig {

    @Bean
    public Clock gmtClock() {
        return Clock.systemUTC();
    }

}
