/*
 * Spring configuration that exposes one PasswordEncoder bean, a BCryptPasswordEncoder with default
 * settings; components that inject PasswordEncoder get it to hash and match passwords.
 */
package com.zallero.requester.service.account.impl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Hashes the passwords kept for users.
 */
@Configuration
public class PasswordEncoderConfig {

  @Bean
  public PasswordEncoder passwordEncoder() {
    // BCrypt adds a random salt to each hash, so one password encodes differently each time;
    // stored hashes must be checked with matches(), not by encoding again and comparing.
    return new BCryptPasswordEncoder();
  }
}
