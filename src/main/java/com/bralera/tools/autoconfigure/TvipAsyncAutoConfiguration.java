/*
 * Registers the asynchronous-execution settings as bound configuration properties and imports
 * AsyncConfig's beans, processed after TvipMainAutoConfiguration so the main setup is handled
 * first.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.config.AsyncConfig;
import com.bralera.tools.autoconfigure.property.AsyncProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@EnableConfigurationProperties({AsyncProperties.class})
@Import({AsyncConfig.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipAsyncAutoConfiguration {
}
