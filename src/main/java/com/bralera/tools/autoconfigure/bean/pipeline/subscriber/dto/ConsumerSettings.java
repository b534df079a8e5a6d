/*
 * Immutable consumer settings that are turned into reactor-rabbitmq ConsumeOptions. The compact
 * constructor rejects a qos below 1, so both direct construction and the Builder fail on a value
 * such as 0. createConsumeOptions copies the qos and the optional hook, and installs a
 * FailingAcknowledgmentExceptionHandler when no exception handler was given.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.rabbitmq.client.Delivery;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.FailingAcknowledgmentExceptionHandler;

import java.time.Duration;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import reactor.rabbitmq.ConsumeOptions;
import reactor.rabbitmq.ExceptionHandlers;
import reactor.rabbitmq.Receiver;

/**
 * Consumer settings.
 *
 * @param qos             QoS level
 * @param hookBeforeEmit  optional BiFunction hook invoked before each event emission
 * @param exceptionHandler optional custom BiConsumer exception handler
 */
public record ConsumerSettings(
        int qos,
        BiFunction<Long, Delivery, Boolean> hookBeforeEmit,
        BiConsumer<Receiver.AcknowledgmentContext, Exception> exceptionHandler
) {

    public ConsumerSettings {
        if (qos < 1) {
            throw new RabbitConfigException("qos must be >= 1, was: " + qos);
        }
    }

    /**
     * qos 1, no hook and the default exception handler.
     */
    public static ConsumerSettings defaultSettings() {
        return new ConsumerSettings(1, null, null);
    }

    public ConsumeOptions createConsumeOptions() {
        ConsumeOptions consumeOptions = new ConsumeOptions();
        if (qos >= 1) {
            consumeOptions.qos(qos);
        }
        if (hookBeforeEmit != null) {
            consumeOptions.hookBeforeEmitBiFunction(hookBeforeEmit);
        }
        // Default handler used when no custom exception handler is configured.
        consumeOptions.exceptionHandler(Objects.requireNonNullElseGet(exceptionHandler, () ->
                new FailingAcknowledgmentExceptionHandler(
                        Duration.ofSeconds(10),
                        Duration.ofMillis(200),
                        ExceptionHandlers.CONNECTION_RECOVERY_PREDICATE
                ))
        );
        return consumeOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from qos 1 with no hook or handler; values are checked only in build or
     * buildConsumeOptions, through the record constructor.
     */
    public static final class Builder {
        private int qos = 1;
        private BiFunction<Long, Delivery, Boolean> hookBeforeEmit;
        private BiConsumer<Receiver.AcknowledgmentContext, Exception> exceptionHandler;

        public Builder qos(int value) {
            this.qos = value;
            return this;
        }

        public Builder hookBeforeEmit(BiFunction<Long, Delivery, Boolean> fn) {
            this.hookBeforeEmit = fn;
            return this;
        }

        public Builder exceptionHandler(BiConsumer<Receiver.AcknowledgmentContext, Exception> handler) {
            this.exceptionHandler = handler;
            return this;
        }

        public ConsumerSettings build() {
            return new ConsumerSettings(qos, hookBeforeEmit, exceptionHandler);
        }

        /**
         * Shortcut for build().createConsumeOptions(), so an invalid qos throws here as well.
         */
        public ConsumeOptions buildConsumeOptions() {
            return new ConsumerSettings(qos, hookBeforeEmit, exceptionHandler).createConsumeOptions();
        }
    }
}
