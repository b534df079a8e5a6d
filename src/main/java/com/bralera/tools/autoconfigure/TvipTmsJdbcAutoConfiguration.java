/*
 * Binds CustomJdbcProperties and imports CustomSpringDataConfig, processed after
 * TvipMainAutoConfiguration.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.config.CustomSpringDataConfig;
import com.bralera.tools.autoconfigure.property.CustomJdbcProperties;

import io.r2dbc.spi.ConnectionFactory;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@EnableConfigurationProperties({CustomJdbcProperties.class})
@ConditionalOnClass({ConnectionFactory.class})
@Import({CustomSpringDataConfig.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipTmsJdbcAutoConfiguration {
}
