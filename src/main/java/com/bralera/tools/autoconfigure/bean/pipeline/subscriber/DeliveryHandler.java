/*
 * Checks the authentication carried by a RabbitMQ delivery and decodes its body into one of a
 * subscription's payload classes, both as lazy Monos. Decoding first tries the class whose simple
 * name matches the delivery's declared payload type. It then falls back to trying every registered
 * class in order, and signals RabbitDecodeException when none yields a value. Both paths share the
 * one ObjectMapper, and authentication uses the access token secret given at construction.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Delivery;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.messaging.MessageFacade;
import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitAuthException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitDecodeException;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionCore;

import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Mono;

public class DeliveryHandler {

    private static final Logger logger = LogManager.getLogger(DeliveryHandler.class);

    private final ObjectMapper objectMapper;
    private final String accessTokenSecret;



    public DeliveryHandler(ObjectMapper objectMapper, String accessTokenSecret) {
        this.objectMapper = objectMapper;
        this.accessTokenSecret = accessTokenSecret;
    }

    /**
     * Completes empty when the delivery carries a BaseAuthenticationToken. A failure while
     * fetching becomes RabbitAuthException with the cause, and a null or other kind of
     * authentication becomes RabbitAuthException without one. The error map sits before the
     * filter, so that second error is not rewrapped.
     */
    public Mono<Void> verifyAuthentication(Delivery delivery) {
        return Mono.fromCallable(() -> MessageFacade.fetchAuthentication(delivery, accessTokenSecret))
                .onErrorMap(throwable -> new RabbitAuthException("Error while fetching authentication.", throwable))
                .filter(authentication -> authentication instanceof BaseAuthenticationToken)
                .switchIfEmpty(Mono.error(
                        new RabbitAuthException("Unable to decode authentication.")))
                .then();
    }

    public Mono<Object> getPayload(Delivery delivery, SubscriptionCore subscriptionCore) {
        // The decode runs only on subscription, and a RabbitDecodeException thrown there surfaces
        // as the Mono's error.
        return Mono.fromSupplier(() -> decodePayload(delivery, subscriptionCore));
    }

    private Object decodePayload(Delivery delivery, SubscriptionCore subscriptionCore) {
        final String declaredType = DeliveryProperties.payloadType(delivery);
        if (!declaredType.isBlank()) {
            final Class<?> payloadClass = findPayloadClass(subscriptionCore, declaredType);
            // No class with a matching simple name, a null result or a decode exception all drop
            // through to the full fallback scan; the exception is only logged at debug.
            if (payloadClass != null) {
                try {
                    final Object payload = MessageFacade.fetchPayload(delivery, objectMapper, payloadClass);
                    if (payload != null) {
                        return payload;
                    }
                } catch (Exception exception) {
                    logger.debug("[RMQ] fast-path decode failed, falling back. declaredType={}, messageId={}, bindingKey={}, error={}: {}", declaredType, DeliveryProperties.messageId(delivery), subscriptionCore.bindingKey(), exception.getClass().getSimpleName(), exception.getMessage());
                }
            }
        }

        return decodePayloadFallback(delivery, subscriptionCore);
    }

    /**
     * Matches on simple names only, so if two listed classes share one, the first in list order
     * wins.
     */
    private Class<?> findPayloadClass(SubscriptionCore subscriptionCore, String declaredType) {
        for (Class<?> payloadType : subscriptionCore.payloadTypes()) {
            if (payloadType.getSimpleName().equals(declaredType)) {
                return payloadType;
            }
        }
        return null;
    }

    /**
     * Tries each payload type in list order and returns the first non-null result, including the
     * type the fast path already tried. Example: types [A, B], declared type B fails on the fast
     * path, so A is tried, then B again; if both fail the message reads "Supported types: A, B".
     */
    private Object decodePayloadFallback(Delivery delivery, SubscriptionCore subscriptionCore) {
        for (Class<?> pClass : subscriptionCore.payloadTypes()) {
            try {
                final Object payload = MessageFacade.fetchPayload(delivery, objectMapper, pClass);
                if (payload != null) {
                    return payload;
                }
            } catch (Exception exception) {
                logger.debug("[RMQ] fallback decode attempt failed. candidateType={}, messageId={}, bindingKey={}, error={}: {}", pClass.getSimpleName(), DeliveryProperties.messageId(delivery), subscriptionCore.bindingKey(), exception.getClass().getSimpleName(), exception.getMessage());
            }
        }

        final String supportedTypes = subscriptionCore.payloadTypes().stream()
                .map(Class::getSimpleName)
                .collect(Collectors.joining(", "));
        throw new RabbitDecodeException("Unable to decode payload. Supported types: " + supportedTypes);
    }
}
