/*
 * Describes how events are sent: publisher confirms, return tracking, an in-flight cap and a
 * confirm timeout, checked against the chosen delivery guarantee in the compact constructor. Three
 * presets and a builder all go through that constructor. createSendOptions turns the values into
 * reactor-rabbitmq SendOptions.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;

import java.time.Duration;
import java.util.function.BiConsumer;

import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.RabbitFluxException;
import reactor.rabbitmq.SendOptions;
import reactor.rabbitmq.Sender;

/**
 * Publisher tuning plus the chosen delivery guarantee.
 *
 * @param deliveryGuarantee {@link DeliveryGuarantee} (AT_MOST_ONCE or AT_LEAST_ONCE)
 */
public record PublisherSettings(
        boolean confirms,
        int maxInFlight,
        boolean trackReturned,
        Duration confirmTimeout,
        DeliveryGuarantee deliveryGuarantee
) {

    /**
     * Used by the presets with confirms on and by the builder; zero means no cap, since
     * createSendOptions then sets none.
     */
    private static final int DEFAULT_MAX_IN_FLIGHT = 1024;

    private static final Duration DEFAULT_CONFIRM_TIMEOUT = Duration.ofSeconds(30);

    // Rethrows send errors instead of retrying them
    private static final BiConsumer<Sender.SendContext, Exception> FAIL_FAST_EXCEPTION_HANDLER = (context, ex) -> {
        // Runtime exceptions propagate unchanged, while checked ones such as an IOException are
        // wrapped in RabbitFluxException, because a BiConsumer lambda cannot throw checked
        // exceptions.
        if (ex instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new RabbitFluxException(ex);
    };

    public PublisherSettings {
        // Negative values are refused; zero is allowed, and createSendOptions then sets no cap.
        if (maxInFlight < 0) {
            throw new RabbitConfigException("maxInFlight must be >= 0, was: " + maxInFlight);
        }
        // A null, zero or negative timeout fails, so Duration.ZERO throws while
        // Duration.ofMillis(1) passes.
        if (confirmTimeout == null || confirmTimeout.isNegative() || confirmTimeout.isZero()) {
            throw new RabbitConfigException("confirmTimeout must be positive, was: " + confirmTimeout);
        }
        if (deliveryGuarantee == null) {
            throw new RabbitConfigException("deliveryGuarantee must not be null");
        }
        // Only AT_LEAST_ONCE is tied to confirms; AT_MOST_ONCE is accepted with confirms on or
        // off, as confirmed() and fireAndForget() show.
        if (deliveryGuarantee == DeliveryGuarantee.AT_LEAST_ONCE && !confirms) {
            throw new RabbitConfigException(
                    "AT_LEAST_ONCE requires publisher confirms: without them unconfirmed events cannot be detected");
        }
    }

    public static PublisherSettings confirmed() {
        return new PublisherSettings(true, DEFAULT_MAX_IN_FLIGHT, true, DEFAULT_CONFIRM_TIMEOUT, DeliveryGuarantee.AT_MOST_ONCE);
    }

    public static PublisherSettings atLeastOnce() {
        return new PublisherSettings(true, DEFAULT_MAX_IN_FLIGHT, true, DEFAULT_CONFIRM_TIMEOUT, DeliveryGuarantee.AT_LEAST_ONCE);
    }

    /**
     * Turns off confirms and return tracking and uses maxInFlight 0, so the resulting send options
     * carry no in-flight cap.
     */
    public static PublisherSettings fireAndForget() {
        return new PublisherSettings(false, 0, false, DEFAULT_CONFIRM_TIMEOUT, DeliveryGuarantee.AT_MOST_ONCE);
    }

    /**
     * Builds new options on each call; with the default 1024, for example, it passes that cap and
     * the bounded elastic scheduler to SendOptions.maxInFlight.
     */
    public SendOptions createSendOptions() {
        SendOptions options = new SendOptions()
                .trackReturned(trackReturned)
                .exceptionHandler(FAIL_FAST_EXCEPTION_HANDLER);
        if (maxInFlight > 0) {
            options.maxInFlight(maxInFlight, Schedulers.boundedElastic());
        }
        return options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * Builder defaults equal confirmed(), so build() with no setters returns the same values.
         */
        private boolean confirms = true;
        private int maxInFlight = DEFAULT_MAX_IN_FLIGHT;
        private boolean trackReturned = true;
        private Duration confirmTimeout = DEFAULT_CONFIRM_TIMEOUT;
        private DeliveryGuarantee deliveryGuarantee = DeliveryGuarantee.AT_MOST_ONCE;

        public Builder confirms(boolean confirms) {
            this.confirms = confirms;
            return this;
        }

        public Builder maxInFlight(int maxInFlight) {
            this.maxInFlight = maxInFlight;
            return this;
        }

        public Builder trackReturned(boolean trackReturned) {
            this.trackReturned = trackReturned;
            return this;
        }

        public Builder confirmTimeout(Duration confirmTimeout) {
            this.confirmTimeout = confirmTimeout;
            return this;
        }

        public Builder deliveryGuarantee(DeliveryGuarantee deliveryGuarantee) {
            this.deliveryGuarantee = deliveryGuarantee;
            return this;
        }

        public PublisherSettings build() {
            return new PublisherSettings(confirms, maxInFlight, trackReturned, confirmTimeout, deliveryGuarantee);
        }
    }
}
