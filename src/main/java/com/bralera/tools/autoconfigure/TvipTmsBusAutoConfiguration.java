/*
 * Binds the general and custom RabbitMQ properties and imports ReactorRabbitConfig, processed
 * after TvipMainAutoConfiguration.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.config.ReactorRabbitConfig;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;
import com.bralera.tools.autoconfigure.property.bus.GeneralRabbitMQProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

import reactor.rabbitmq.RabbitFlux;

@AutoConfiguration
@EnableConfigurationProperties({GeneralRabbitMQProperties.class, CustomRabbitMQProperties.class})
@Import({ReactorRabbitConfig.class})
@ConditionalOnClass({RabbitFlux.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipTmsBusAutoConfiguration {
}
