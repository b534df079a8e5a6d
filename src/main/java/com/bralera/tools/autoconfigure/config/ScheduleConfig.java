/*
 * Supplies the TaskScheduler bean as a thread pool configured from ScheduleProperties, when
 * ApplicationContext is on the classpath.
 */
package com.bralera.tools.autoconfigure.config;

import com.bralera.tools.autoconfigure.property.scheduling.ScheduleProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Initalizes spring scheduling config.
 *
 */
@Configuration
@ConditionalOnClass(ApplicationContext.class)
public class ScheduleConfig {

    @Bean
    public TaskScheduler taskScheduler(ScheduleProperties scheduleProperties) {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setDaemon(scheduleProperties.isDaemon());
        // All scheduled tasks share this fixed number of threads.
        threadPoolTaskScheduler.setPoolSize(scheduleProperties.getPoolSize());
        // When set, cancelling a scheduled task removes it from the work queue at once instead of
        // leaving it until its delay ends.
        threadPoolTaskScheduler.setRemoveOnCancelPolicy(scheduleProperties.isCancel());
        threadPoolTaskScheduler.setThreadNamePrefix(scheduleProperties.getPrefix());
        // Creates the underlying executor from the settings above, so it must follow them.
        threadPoolTaskScheduler.initialize();
        return threadPoolTaskScheduler;
    }
}
