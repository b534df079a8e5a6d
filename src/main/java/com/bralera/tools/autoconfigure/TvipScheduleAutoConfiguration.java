/*
 * Binds ScheduleProperties and imports ScheduleConfig, processed after TvipMainAutoConfiguration.
 * Unlike the bus and JDBC auto-configurations, it carries no class condition.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.config.ScheduleConfig;
import com.bralera.tools.autoconfigure.property.scheduling.ScheduleProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@EnableConfigurationProperties({ScheduleProperties.class})
@Import({ScheduleConfig.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipScheduleAutoConfiguration {
}
