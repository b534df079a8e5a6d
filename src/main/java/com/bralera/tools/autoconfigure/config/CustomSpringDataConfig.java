/*
 * Registers two post-processor beans for database setup, active only when the R2DBC
 * ConnectionFactory class is on the classpath. @EnableConfigurationProperties binds
 * spring.datasource.* into DataSourceProperties, so both methods can take the standard datasource
 * settings alongside CustomJdbcProperties.
 */
package com.bralera.tools.autoconfigure.config;

import com.bralera.tools.autoconfigure.bean.spring.LiquibaseConfigPostProcessor;
import com.bralera.tools.autoconfigure.bean.spring.R2dbcConfigPostProcessor;
import com.bralera.tools.autoconfigure.property.CustomJdbcProperties;

import io.r2dbc.spi.ConnectionFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Initalizes spring data config.
 */
@Configuration
@ConditionalOnClass(ConnectionFactory.class)
@EnableConfigurationProperties(DataSourceProperties.class)
public class CustomSpringDataConfig {

    /**
     * Receives the ApplicationContext itself along with both property sets; the Liquibase
     * processor below takes the same three arguments.
     */
    @Bean
    public R2dbcConfigPostProcessor r2dbcConfigPostProcessor(
            ApplicationContext applicationContext,
            CustomJdbcProperties customJdbcProperties,
            DataSourceProperties dataSourceProperties) {
        return new R2dbcConfigPostProcessor(applicationContext, customJdbcProperties, dataSourceProperties);
    }

    @Bean
    public LiquibaseConfigPostProcessor liquibaseConfigPostProcessor(
            ApplicationContext applicationContext,
            CustomJdbcProperties customJdbcProperties,
            DataSourceProperties dataSourceProperties) {
        return new LiquibaseConfigPostProcessor(applicationContext, customJdbcProperties, dataSourceProperties);
    }

}
