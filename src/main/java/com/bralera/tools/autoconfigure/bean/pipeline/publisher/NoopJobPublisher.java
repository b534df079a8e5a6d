/*
 * Concrete, non-generic subclass of JobPublisher that adds no fields or methods, so an instance
 * behaves exactly as the inherited JobPublisher code does with the seven dependencies it is built
 * from.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import org.springframework.core.env.Environment;

/**
 * Deprecated; unlike JobPublisher1 through JobPublisher6 it is not abstract, so it can be created
 * directly.
 */
@Deprecated
public class NoopJobPublisher extends JobPublisher {

    /**
     * Forwards all seven dependencies to JobPublisher in the same order.
     */
    public NoopJobPublisher(
        ConnectionFactory rabbitMQConnectionFactory,
        CustomRabbitMQProperties customRabbitMQProperties,
        JwtSecurityProperties jwtSecurityProperties,
        Environment environment,
        ObjectMapper objectMapper,
        RequestIdGenerator requestIdGenerator,
        StatusService statusService) {
        super(rabbitMQConnectionFactory, customRabbitMQProperties, jwtSecurityProperties, environment, objectMapper, requestIdGenerator, statusService);
    }
}
