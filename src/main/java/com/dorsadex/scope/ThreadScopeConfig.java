/*
 * Adds a "thread" scope to the Spring container, backed by SimpleThreadScope, so each thread gets
 * its own instance of beans in that scope.
 */
package com.dorsadex.scope;

import org.springframework.beans.factory.config.CustomScopeConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.SimpleThreadScope;

/**
 * Registers the "thread" scope that {@link ThreadScoped} beans live in.
 */
@Configuration
public class ThreadScopeConfig {

    /**
     * Static, so Spring can create this bean factory post-processor before the configuration class
     * itself is instantiated.
     */
    @Bean
    public static CustomScopeConfigurer threadScopeConfigurer() {
        CustomScopeConfigurer configurer = new CustomScopeConfigurer();
        configurer.addScope("thread", new SimpleThreadScope());
        return configurer;
    }
}
