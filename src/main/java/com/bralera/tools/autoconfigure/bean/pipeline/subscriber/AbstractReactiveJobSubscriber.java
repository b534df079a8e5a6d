/*
 * Consumes RabbitMQ deliveries as a Reactor pipeline and passes each authenticated, decoded
 * message, or a bounded batch of them, to an overridable hook, then acknowledges it.
 * subscribeReactive picks the single-message or batch path from the ReactiveMode. Both paths take
 * their input from acknowledgableDeliveryFlux, which declares the queue, consumes it and turns
 * each Delivery into a DeliveryContext through handleReactive. Messages that fail authentication
 * or decoding are acked and dropped before reaching a hook. Hook failures are also acked rather
 * than ending the flow. Each finished pipeline subscription is added to disposables().
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.messaging.MessageFacade;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.pipeline.EventSetting;
import com.bralera.tools.autoconfigure.bean.pipeline.ReactiveMode;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.rabbitmq.AcknowledgableDelivery;
import reactor.rabbitmq.ConsumeOptions;
import reactor.util.retry.RetrySpec;

public abstract class AbstractReactiveJobSubscriber extends JobSubscriber {
    private static final Logger logger = LogManager.getLogger(AbstractReactiveJobSubscriber.class);

    protected AbstractReactiveJobSubscriber(CustomRabbitMQProperties customRabbitMQProperties, ConnectionFactory rabbitMQConnectionFactory, Environment environment, JwtSecurityProperties jwtSecurityProperties, ObjectMapper objectMapper, StatusService statusService) {
        super(customRabbitMQProperties, rabbitMQConnectionFactory, environment, jwtSecurityProperties, objectMapper, statusService);
    }

    @Override
    protected final void subscribeReactive(String messageType, ConsumeOptions consumeOptions, EventSetting eventSetting, Class<?>... pClasses) {
        // UNKNOWN takes the single-message path, where it behaves like SEQUENTIAL. A null mode
        // makes the switch throw NullPointerException.
        ReactiveMode mode = eventSetting.getReactiveMode();
        switch (mode) {
            case PARALLEL, SEQUENTIAL, PARALLEL_ORDERED, UNKNOWN
                    -> subscribeAck(messageType, consumeOptions, eventSetting, pClasses);
            case BATCH_PARALLEL, BATCH_SEQUENTIAL, BATCH_PARALLEL_ORDERED
                    -> subscribeAckBatch(messageType, consumeOptions, eventSetting, pClasses);
        }
    }

    /**
     * Every branch runs the hook, then acks, and onErrorResume also acks when the hook fails. A
     * failing message is therefore acked without being logged, and the flow keeps going. PARALLEL
     * keeps up to getConcurrency() messages in flight in any order. SEQUENTIAL handles one at a
     * time. PARALLEL_ORDERED runs them concurrently but emits in arrival order, while each ack
     * still runs as soon as its own message finishes.
     */
    private void subscribeAck(String messageType, ConsumeOptions consumeOptions, EventSetting eventSetting, Class<?>... pClasses) {
        Flux<DeliveryContext> deliveryContextFlux = acknowledgableDeliveryFlux(messageType, consumeOptions, eventSetting, pClasses);
        // This is the fallback if no branch matches: the subscription completes at once and only
        // the completion warning is logged.
        Flux<Void> flow = Flux.empty();

        if (eventSetting.getReactiveMode() == ReactiveMode.PARALLEL) {
            flow = deliveryContextFlux
                    .flatMap(deliveryContext -> executeReactive(deliveryContext)
                            .then(applyAck(deliveryContext))
                            .onErrorResume(throwable -> applyAck(deliveryContext)), eventSetting.getConcurrency());
        }

        if (eventSetting.getReactiveMode() == ReactiveMode.SEQUENTIAL || eventSetting.getReactiveMode() == ReactiveMode.UNKNOWN) {
            flow = deliveryContextFlux
                    .concatMap(deliveryContext -> executeReactive(deliveryContext)
                            .then(applyAck(deliveryContext))
                            .onErrorResume(throwable -> applyAck(deliveryContext)));
        }

        if (eventSetting.getReactiveMode() == ReactiveMode.PARALLEL_ORDERED) {
            flow = deliveryContextFlux
                    .flatMapSequential(deliveryContext -> executeReactive(deliveryContext)
                            .then(applyAck(deliveryContext))
                            .onErrorResume(throwable -> applyAck(deliveryContext)), eventSetting.getConcurrency());
        }
        // The flow name, such as "SEQUENTIAL-notify", labels the error and completion log lines.
        subscribeAndTrack(flow, eventSetting.getReactiveMode().toString() + "-" + messageType);
    }

    /**
     * bufferTimeout emits a list once getBatchSize() contexts have gathered, or once the window
     * has passed since the buffer's first item. For example, with size 50 and window 5, twelve
     * messages followed by silence produce one list of 12 after 5 seconds. The whole batch is
     * acked whether executeReactiveBatch succeeds or fails.
     */
    private void subscribeAckBatch(String messageType, ConsumeOptions consumeOptions, EventSetting eventSetting, Class<?>... pClasses) {
        Flux<DeliveryContext> deliveryContextFlux = acknowledgableDeliveryFlux(messageType, consumeOptions, eventSetting, pClasses);
        Flux<Void> flow = Flux.empty();
        if (eventSetting.getReactiveMode() == ReactiveMode.BATCH_PARALLEL) {
            flow = deliveryContextFlux
                    .bufferTimeout(eventSetting.getBatchSize(), Duration.ofSeconds(eventSetting.getBatchWindowSeconds()))
                    .flatMap(deliveryContexts -> executeReactiveBatch(deliveryContexts)
                            .then(applyAckBatch(deliveryContexts))
                            .onErrorResume(throwable -> applyAckBatch(deliveryContexts)), eventSetting.getConcurrency());
        }
        if (eventSetting.getReactiveMode() == ReactiveMode.BATCH_SEQUENTIAL) {
            flow = deliveryContextFlux
                    .bufferTimeout(eventSetting.getBatchSize(), Duration.ofSeconds(eventSetting.getBatchWindowSeconds()))
                    .concatMap(deliveryContexts -> executeReactiveBatch(deliveryContexts)
                            .then(applyAckBatch(deliveryContexts))
                            .onErrorResume(throwable -> applyAckBatch(deliveryContexts)));
        }
        if (eventSetting.getReactiveMode() == ReactiveMode.BATCH_PARALLEL_ORDERED) {
            flow = deliveryContextFlux.
                    bufferTimeout(eventSetting.getBatchSize(), Duration.ofSeconds(eventSetting.getBatchWindowSeconds()))
                    .flatMapSequential(deliveryContexts -> executeReactiveBatch(deliveryContexts)
                            .then(applyAckBatch(deliveryContexts))
                            .onErrorResume(throwable -> applyAckBatch(deliveryContexts)), eventSetting.getConcurrency());
        }
        subscribeAndTrack(flow, eventSetting.getReactiveMode().toString() + "-" + messageType);
    }

    /**
     * The default hooks fail with UnsupportedOperationException. Because the pipelines resume by
     * acking, a subclass that does not override the hook for its mode has every message acked and
     * discarded.
     */
    protected Mono<Void> executeReactiveBatch(List<DeliveryContext> deliveryContexts) {
        return Mono.error(new UnsupportedOperationException("Override executeReactiveBatch(...) in " + this.getClass().getName()));
    }

    protected Mono<Void> executeReactive(DeliveryContext deliveryContext) {
        return Mono.error(new UnsupportedOperationException("Override executeReactive(...) in " + this.getClass().getName()));
    }

    private Flux<DeliveryContext> acknowledgableDeliveryFlux(String messageType, ConsumeOptions consumeOptions, EventSetting eventSetting, Class<?>... pClasses) {
        ServiceInfo serviceInfo = serviceInfo();
        // Any messageType other than "data" uses the notify queue name when the address is built
        // below.
        boolean manualAck = eventSetting.isManualAck();
        storeSubscriberArguments(manualAck, serviceInfo, messageType, null, null, consumeOptions, eventSetting, pClasses);
        // Queue address is the MD5 hex of secret, version, queue name and service code
        String address = DigestUtils.md5DigestAsHex(String.join(".",
                jwtSecurityProperties().getRefreshTokenSecret(),
                getVersion(),
                (messageType.equals("data") ? getDataQueueName() : getNotifyQueueName()).replaceAll("/", "."),
                serviceInfo.getCode()
        ).getBytes());
        // The first retryWhen repeats queue declaration until it succeeds. The second logs and
        // resubscribes the whole chain on consume errors, so the queue is declared again before
        // consuming restarts. Both retry without an attempt limit, starting from a DEFAULT_TIMEOUT
        // backoff; the second starts its backoff over once a delivery has arrived since the last
        // error.
        if (manualAck) {
            // consumeManualAck emits AcknowledgableDelivery instances, which applyAck can ack.
            // consumeAutoAck deliveries are not acknowledgable, so applyAck does nothing for them.
            // The last concatMap decodes deliveries one at a time even in parallel modes, because
            // concurrency applies only after decoding.
            return Mono.defer(() -> declareQueueReactive(address))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .thenMany(Flux.defer(() -> getReceiver().consumeManualAck(address, consumeOptions)))
                    .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                    .concatMap(acknowledgableDelivery -> handleReactive(acknowledgableDelivery, pClasses));
        } else {
            return Mono.defer(() -> declareQueueReactive(address))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .thenMany(Flux.defer(() -> getReceiver().consumeAutoAck(address, consumeOptions)))
                    .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                    .concatMap(acknowledgableDelivery -> handleReactive(acknowledgableDelivery, pClasses));
        }
    }

    /**
     * An authentication error is logged and becomes empty, and a result that is not a
     * BaseAuthenticationToken is filtered out. A null payload also becomes empty. switchIfEmpty
     * then acks the delivery and completes with no context, so the message leaves the queue
     * without reaching a hook. applyAck only builds a lazy Mono here, so the ack runs only when
     * the chain is actually empty.
     */
    private Mono<DeliveryContext> handleReactive(Delivery delivery, Class<?>... pClasses) {
        return Mono.fromCallable(() -> MessageFacade.fetchAuthentication(delivery, jwtSecurityProperties().getAccessTokenSecret()))
                .onErrorResume(throwable -> {
                    logger.error("Error fetch authentication for Delivery with tag: {}.{}", delivery.getEnvelope().getDeliveryTag(), ExceptionTokenizer.stringifyStackTrace(throwable));
                    return Mono.empty();
                })
                .filter(BaseAuthenticationToken.class::isInstance)
                .cast(BaseAuthenticationToken.class)
                .flatMap(baseAuth -> {
                    Object payload = decodePayload(delivery, pClasses);
                    if (payload == null) return Mono.empty();
                    return Mono.just(new DeliveryContext(delivery, payload, baseAuth));
                })
                .switchIfEmpty(applyAck(delivery).then(Mono.empty()))
                .onErrorResume(throwable -> {
                    logger.error("decode payload failed tag: {}.{}", delivery.getEnvelope().getDeliveryTag(), ExceptionTokenizer.stringifyStackTrace(throwable));
                    return applyAck(delivery).then(Mono.empty());
                });
    }

    /**
     * Each class is tried in the given order, and the first non-null result wins, with exceptions
     * swallowed. For classes (A, B), a body that fails as A but decodes as B returns a B instance.
     * A body that decodes as both is always returned as A. With no classes at all, it logs an
     * empty type list and returns null.
     */
    private Object decodePayload(Delivery delivery, Class<?>... pClasses) {
        for (Class<?> pClass : pClasses) {
            try {
                Object payload = MessageFacade.fetchPayload(delivery, objectMapper(), pClass);
                if (payload != null) {
                    return payload;
                }
            } catch (Exception ignored) {
                // try the next payload type
            }
        }
        String supportedTypes = Arrays.stream(pClasses)
                .map(Class::getName)
                .collect(Collectors.joining(", "));

        logger.warn("Unable to decode payload. Tag: {}, {}", delivery.getEnvelope().getDeliveryTag(), supportedTypes);
        return null;
    }

    /**
     * Only an AcknowledgableDelivery is acked. onErrorComplete turns a failed ack into a logged,
     * completed Mono, so one bad ack never ends the consuming flow.
     */
    private Mono<Void> applyAck(Delivery delivery) {
        if (delivery instanceof AcknowledgableDelivery acknowledgableDelivery) {
            return Mono.<Void>fromRunnable(acknowledgableDelivery::ack)
                    .doOnError(throwable -> logger.error("[RMQ] ACK failed for tag: {}.{}", acknowledgableDelivery.getEnvelope().getDeliveryTag(), ExceptionTokenizer.stringifyStackTrace(throwable)))
                    .onErrorComplete();
        }
        return Mono.empty();
    }

    private Mono<Void> applyAck(DeliveryContext deliveryContext) {
        return applyAck(deliveryContext.delivery);
    }

    /**
     * Acks run one after another in list order. An empty list completes at once.
     */
    private Mono<Void> applyAckBatch(List<DeliveryContext> deliveryContexts) {
        return Flux.fromIterable(deliveryContexts)
                .concatMap(this::applyAck) // apply ack one delivery at a time
                .then();
    }

    /**
     * Subscribing here starts the whole chain. An error that reaches this point ends the
     * subscription for good, because nothing here resubscribes, and it is only logged. Completion
     * is logged at warn level.
     */
    private void subscribeAndTrack(Flux<?> flow, String flowName) {
       Disposable disposable = flow.subscribe(
                ignored -> {},
                error -> logger.error("[RMQ] {} terminated with error.{}", flowName, ExceptionTokenizer.stringifyStackTrace(error)),
                () -> logger.warn("[RMQ] {} completed.", flowName)
        );
        disposables().add(disposable);
    }

    /**
     * payload is an instance of whichever class decodePayload matched first, so hooks must check
     * its runtime type. baseAuthenticationToken is the authentication fetched from the delivery.
     */
    protected record DeliveryContext(Delivery delivery, Object payload, BaseAuthenticationToken baseAuthenticationToken) {
    }
}
