/*
 * Subscribes a single-String-payload handler, with no acknowledgement, to several combinations
 * built from this service's info, and overrides only init. init first runs the inherited
 * initialize(), then makes the subscriptions in three try blocks. A failure in one block is logged
 * with its stack trace as text and the later blocks still run.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;

@Deprecated
public class NoopJobSubscriber extends JobSubscriber1<String> {
    private static final Logger logger = LogManager.getLogger(NoopJobSubscriber.class);

    public NoopJobSubscriber(CustomRabbitMQProperties customRabbitMQProperties, ConnectionFactory rabbitMQConnectionFactory, Environment environment, JwtSecurityProperties jwtSecurityProperties, ObjectMapper objectMapper, StatusService statusService) {
        super(customRabbitMQProperties, rabbitMQConnectionFactory, environment, jwtSecurityProperties, objectMapper, statusService);
    }

    /**
     * Exceptions inside the try blocks are caught and logged, so a failed subscription does not
     * make init throw.
     */
    @Override
    public void init(ConnectionFactory rabbitMQConnectionFactory, StatusService statusService, JwtSecurityProperties jwtSecurityProperties) {
        super.initialize();

        // Each call pairs "data" or "notify" with a second string; the empty string is used for
        // every service type.
        try {
            this.subscribeNoAck1(statusService.getServiceInfo(),  "data", "", String.class);
        } catch (Exception ex) {
            logger.error("Error on subscribe. {}", ExceptionTokenizer.stringifyStackTrace(ex));
        }

        try {
            this.subscribeNoAck1(statusService.getServiceInfo(), "notify", "", String.class);
        } catch (Exception ex) {
            logger.error("Error on subscribe. {}", ExceptionTokenizer.stringifyStackTrace(ex));
        }

        try {
            // A null service type makes the string switch throw NullPointerException, which the
            // catch below logs; types other than "manager" and "gateway" add no subscriptions.
            switch (statusService.getServiceInfo().getType()) {
                case "manager":
                    // Both calls share one try, so if the "data" call throws, the "notify" call
                    // for the same type is skipped.
                    this.subscribeNoAck1(statusService.getServiceInfo(), "data", "manager", String.class);
                    this.subscribeNoAck1(statusService.getServiceInfo(), "notify", "manager", String.class);
                    break;
                case "gateway":
                    this.subscribeNoAck1(statusService.getServiceInfo(),"data", "gateway", String.class);
                    this.subscribeNoAck1(statusService.getServiceInfo(), "notify", "gateway", String.class);
                    break;
            }
        } catch (Exception ex) {
            logger.error("Error on subscribe. {}", ExceptionTokenizer.stringifyStackTrace(ex));
        }
    }
}
