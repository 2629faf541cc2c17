package com.dorsadex.service.hazelcast;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.spring.context.SpringManagedContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The cluster member's configuration: hazelcast.xml, plus the Spring context that fills the @SpringAware
 * tasks the members run for each other (cluster monitoring).
 */
@Configuration
public class HazelcastSpringConfig {

    @Bean
    public SpringManagedContext hazelcastManagedContext() {
        return new SpringManagedContext();
    }

    @Bean
    public Config hazelcastConfig(SpringManagedContext hazelcastManagedContext) {
        Config config = new ClasspathXmlConfig("hazelcast.xml");
        // Set in code after the XML is read, so the file cannot replace it.
        config.setManagedContext(hazelcastManagedContext);
        return config;
    }
}
