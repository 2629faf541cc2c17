package com.zallero.crowdcontrol.properties;

import com.dorsadex.utils.security.DatabaseProperties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The JdbcTemplate of the data-store database (PostgreSQL), built on the dataStoreProperties
 * settings. Its pool is not a bean, so the main database stays the application's DataSource.
 */
@Configuration
public class DataStoreJdbcConfig {

    @Bean("jdbcTemplateDS")
    public JdbcTemplate jdbcTemplateDS(@Qualifier("dataStoreProperties") DatabaseProperties properties) {
        DataSource dataSource = new DataSource();
        // The driver is fixed to PostgreSQL, whatever the URL in the properties.
        dataSource.setDriverClassName("org.postgresql.Driver");
        dataSource.setUrl(properties.getUrl());
        dataSource.setUsername(properties.getUsername());
        dataSource.setPassword(properties.getPassword());
        // Only the connection cap comes from the properties. All other pool settings keep the
        // Tomcat pool defaults.
        dataSource.setMaxActive(properties.getMaxConnections());
        return new JdbcTemplate(dataSource);
    }
}
