/*
 * Acknowledgment error handler for a reactor-rabbitmq Receiver that hands each failed ack or nack
 * to one retry template built at construction.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import reactor.rabbitmq.ExceptionHandlers;
import reactor.rabbitmq.Receiver;

/**
 * Retries a failed ack or nack while the predicate accepts the error, like reactor-rabbitmq's
 * RetryAcknowledgmentExceptionHandler, but throws RabbitFluxRetryTimeoutException when the retries
 * run out instead of giving up silently.
 */
public class FailingAcknowledgmentExceptionHandler implements BiConsumer<Receiver.AcknowledgmentContext, Exception> {

    private final ExceptionHandlers.SimpleRetryTemplate retryTemplate;

    public FailingAcknowledgmentExceptionHandler(Duration timeout, Duration waitingTime, Predicate<Throwable> predicate) {
        // timeout bounds the whole retry and waitingTime is the pause between attempts; the
        // predicate decides which errors are retried at all.
        this.retryTemplate = new ExceptionHandlers.SimpleRetryTemplate(timeout, waitingTime, predicate, true);
    }

    @Override
    public void accept(Receiver.AcknowledgmentContext acknowledgmentContext, Exception e) {
        // The retry runs on the calling thread before accept returns; the lambda returns null only
        // because the template takes a Callable and ackOrNack yields nothing.
        retryTemplate.retry(() -> {
            acknowledgmentContext.ackOrNack();
            return null;
        }, e);
    }
}
