/*
 * Builds the default TaskExecutor as a thread pool sized and named from AsyncProperties,
 * registered only when ApplicationContext is on the classpath. @Primary makes it the one injected
 * where several TaskExecutor beans exist.
 */
package com.bralera.tools.autoconfigure.config;

import com.bralera.tools.autoconfigure.property.AsyncProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Initalizes spring async config.
 *
 */
@Configuration
@ConditionalOnClass(ApplicationContext.class)
public class AsyncConfig {

    /**
     * @return thread pool executor (called asynchronously)
     */
    @Primary
    @Bean
    public TaskExecutor asyncTaskExecutor(AsyncProperties asyncProperties) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

        // With core timeout allowed, idle core threads also end after the keep-alive seconds, so
        // the pool can shrink to zero.
        executor.setAllowCoreThreadTimeOut(asyncProperties.isTimeout());
        executor.setDaemon(asyncProperties.isDaemon());
        executor.setCorePoolSize(asyncProperties.getCoreSize());
        executor.setKeepAliveSeconds(asyncProperties.getKeepAlive());
        executor.setMaxPoolSize(asyncProperties.getMaxSize());
        // Threads beyond the core size start only once this queue is full; a capacity of zero or
        // less gives a SynchronousQueue instead.
        executor.setQueueCapacity(asyncProperties.getQueue());
        executor.setThreadNamePrefix(asyncProperties.getPrefix());
        // The queue is created here from the settings above, so all setters must run first.
        executor.initialize();

        return executor;
    }

}
