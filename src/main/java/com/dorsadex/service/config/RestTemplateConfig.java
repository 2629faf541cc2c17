package com.dorsadex.service.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Configuration for HTTP REST communication.
 */
@Configuration
public class RestTemplateConfig {

    /**
     * A bean dedicated to making REST API calls.
     */
    @Bean
    public static RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
