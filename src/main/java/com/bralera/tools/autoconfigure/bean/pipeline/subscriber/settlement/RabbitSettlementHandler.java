/*
 * Performs the broker side of settlement for MANUAL deliveries and reports its failures. ack and
 * nack report transport errors and then swallow them, so callers see completion rather than an
 * error. drop logs its reason and then reuses ack. Broker calls run on the boundedElastic
 * scheduler and happen only for AcknowledgableDelivery instances; other deliveries complete as
 * no-ops. The two counters are shared by every delivery this handler settles and decide which
 * occurrences get logged.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import com.rabbitmq.client.Delivery;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.pipeline.DeliveryProperties;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.AcknowledgableDelivery;

public class RabbitSettlementHandler {

    private static final Logger logger = LogManager.getLogger(RabbitSettlementHandler.class);

    /** Monotonic occurrence counters for rate-limited noise logs. */
    private final AtomicLong transportFailures = new AtomicLong();
    /**
     * Counts nacks that fell back to ack, and incrementAndGet gives each occurrence its own number
     * for LogThrottle.
     */
    private final AtomicLong nacksWithoutDeadLetter = new AtomicLong();

    private final DeliveryOutcomeObservers observers;

    public RabbitSettlementHandler(DeliveryOutcomeObservers observers) {
        this.observers = Objects.requireNonNull(observers, "observers required");
    }

    /**
     * Acknowledges a delivery on the boundedElastic scheduler. Deliveries that are not an
     * {@link AcknowledgableDelivery} are skipped. Transport failures are reported and swallowed.
     */
    public Mono<Void> ack(Delivery delivery) {
        // onErrorComplete turns a failed ack into plain completion so the caller's chain
        // continues; the failure shows only through logTransportFailure.
        return basicAck(delivery)
                .doOnError(throwable -> logTransportFailure("ACK", delivery, throwable))
                .onErrorComplete();
    }

    /**
     * Rejects a delivery without requeueing. When the subscription has no dead-letter route,
     * acknowledges instead.
     */
    public Mono<Void> nack(Delivery delivery, boolean deadLetterRouted) {
        return basicNack(delivery, deadLetterRouted)
                .doOnError(throwable -> logTransportFailure("NACK", delivery, throwable))
                .onErrorComplete();
    }

    /**
     * A null throwable means a deliberate drop with no error and gets the shorter log. In both
     * cases the delivery is then acked, so it leaves the queue and is never dead-lettered.
     */
    public Mono<Void> drop(Delivery delivery, Throwable throwable) {
        if (throwable == null) {
            logger.warn(
                    "[RMQ] delivery dropped intentionally. {}",
                    DeliveryProperties.scope(delivery)
            );
        } else {
            logger.warn(
                    "[RMQ] delivery dropped intentionally. {}. errorType={}, reason={}",
                    DeliveryProperties.scope(delivery),
                    ExceptionTokenizer.errorType(throwable),
                    throwable.getMessage()
            );

            // The stack trace is built only at debug level, which avoids its cost otherwise.
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "[RMQ] dropped delivery cause. {}. {}",
                        DeliveryProperties.scope(delivery),
                        ExceptionTokenizer.stringifyStackTrace(throwable)
                );
            }
        }
        return ack(delivery);
    }

    private Mono<Void> basicAck(Delivery delivery) {
        if (delivery instanceof AcknowledgableDelivery acknowledgableDelivery) {
            // fromRunnable delays the channel call until subscription, and subscribeOn moves it
            // off the calling thread.
            return Mono.<Void>fromRunnable(acknowledgableDelivery::ack)
                    .subscribeOn(Schedulers.boundedElastic());
        }
        return Mono.empty();
    }

    private Mono<Void> basicNack(Delivery delivery, boolean deadLetterRouted) {
        // The throttled warning is issued when basicNack is called, before the returned ack Mono
        // is subscribed.
        if (!deadLetterRouted) {
            logNackWithoutDeadLetterRoute(delivery);
            // Without a dead-letter route the delivery is acknowledged rather than rejected.
            return basicAck(delivery);
        }
        if (delivery instanceof AcknowledgableDelivery acknowledgableDelivery) {
            // requeue=false, so the broker sends the message to the dead-letter exchange instead
            // of redelivering it.
            return Mono.<Void>fromRunnable(() -> acknowledgableDelivery.nack(false))
                    .subscribeOn(Schedulers.boundedElastic());
        }
        return Mono.empty();
    }

    private void logNackWithoutDeadLetterRoute(Delivery delivery) {
        long occurrence = nacksWithoutDeadLetter.incrementAndGet();
        if (LogThrottle.shouldLog(occurrence)) {
            logger.warn(
                    "[RMQ] delivery nacked without a dead-letter route; acked instead and removed without retry (occurrence {}). {}",
                    occurrence,
                    DeliveryProperties.scope(delivery)
            );
        }
    }

    private void logTransportFailure(String op, Delivery delivery, Throwable throwable) {
        observers.onSettlementTransportFailure(op, throwable);

        // Full detail only on the first occurrence, then throttled. The observer callback above
        // stays unthrottled.
        long occurrence = transportFailures.incrementAndGet();
        // The counter is shared by ACK and NACK, so a first NACK failure after an earlier ACK
        // failure gets only the short form with the message.
        if (occurrence == 1) {
            logger.error(
                    "[RMQ] {} failed (occurrence {}): {}. errorType={}, {}",
                    op,
                    occurrence,
                    DeliveryProperties.scope(delivery),
                    ExceptionTokenizer.errorType(throwable),
                    ExceptionTokenizer.stringifyStackTrace(throwable)
            );
        } else if (LogThrottle.shouldLog(occurrence)) {
            logger.error(
                    "[RMQ] {} failed (occurrence {}): {}. errorType={}, message={}",
                    op,
                    occurrence,
                    DeliveryProperties.scope(delivery),
                    ExceptionTokenizer.errorType(throwable),
                    throwable.getMessage()
            );
        }
    }
}
