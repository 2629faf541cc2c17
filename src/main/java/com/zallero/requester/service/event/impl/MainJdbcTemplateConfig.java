package com.zallero.requester.service.event.impl;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The JdbcTemplate of the main database. The data-store template (jdbcTemplateDS) keeps Spring Boot from
 * declaring this one, so it is declared here and is the one taken where no name is given.
 */
@Configuration
public class MainJdbcTemplateConfig {

    @Bean
    @Primary
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
