/*
 * Base for reactive subscribers whose notify-queue messages carry one of two payload types. Its
 * helper subscribes with the queue kind fixed to "notify" and with consume options from
 * createConsumeOptions().
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.pipeline.EventSetting;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import org.springframework.core.env.Environment;

/**
 * @param <P1> Represent for the first payload type
 * @param <P2> Represent for the second payload type.
 */

public abstract class JobSubscriberReactive<P1, P2> extends AbstractReactiveJobSubscriber {
    public JobSubscriberReactive(CustomRabbitMQProperties customRabbitMQProperties,
                                 ConnectionFactory rabbitMQConnectionFactory,
                                 Environment environment,
                                 JwtSecurityProperties jwtSecurityProperties,
                                 ObjectMapper objectMapper, StatusService statusService) {
        super(customRabbitMQProperties, rabbitMQConnectionFactory, environment, jwtSecurityProperties, objectMapper, statusService);
    }

    /**
     * Both classes are passed in this order, so decoding tries P1 before P2. A message that fits
     * both is handed to the hook as P1.
     */
    protected void subscribeReactive(EventSetting eventSetting, Class<P1> pClass1, Class<P2> pClass2) {
        subscribeReactive("notify", createConsumeOptions(), eventSetting, pClass1, pClass2);
    }
}
