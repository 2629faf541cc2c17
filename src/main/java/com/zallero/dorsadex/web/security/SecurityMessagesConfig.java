/*
 * Supplies the message source for Spring Security's bundled sign-in texts.
 */
package com.zallero.dorsadex.web.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The sign-in error texts of Spring Security (AbstractUserDetailsAuthenticationProvider.*).
 */
@Configuration
public class SecurityMessagesConfig {

    @Bean
    @Primary
    public ResourceBundleMessageSource securityMessageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("org.springframework.security.messages");
        return messageSource;
    }
}
