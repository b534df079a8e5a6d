/*
 * Turns delivery outcome notifications into Micrometer counters. There is one settlement counter
 * tagged by result and queue, one for preparation failures tagged by queue and error type, and one
 * for transport failures tagged by operation. Each call builds and registers its counter on the
 * spot, relying on the registry to return the already registered meter for the same name and tags,
 * so no meters are cached here.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Locale;

/**
 * Metric adapter bridging {@link DeliveryOutcomeObserver} to a {@link MeterRegistry}.
 * A throwing counter is isolated by {@link DeliveryOutcomeObservers}.
 */
public class SubscriberDeliveryMetrics implements DeliveryOutcomeObserver {

    private static final String SETTLEMENT_METRIC = "tvip.rabbit.subscriber.settlement.total";
    private static final String PREPARE_FAILURES_METRIC = "tvip.rabbit.subscriber.prepare.failures.total";
    private static final String TRANSPORT_FAILURES_METRIC =
            "tvip.rabbit.subscriber.settlement.transport.failures.total";

    private final MeterRegistry meterRegistry;

    public SubscriberDeliveryMetrics(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void onAck(String queueName) {
        countSettlement(queueName, "ack");
    }

    @Override
    public void onNack(String queueName, Throwable cause) {
        countSettlement(queueName, "nack");
    }

    @Override
    public void onDrop(String queueName, Throwable cause) {
        countSettlement(queueName, "drop");
    }

    @Override
    public void onPrepareFailure(String queueName, Throwable cause) {
        Counter.builder(PREPARE_FAILURES_METRIC)
                .tag("queue", tagValue(queueName))
                .tag("error_type", ExceptionTokenizer.errorType(cause))
                .register(meterRegistry)
                .increment();
    }

    @Override
    public void onSettlementTransportFailure(String operation, Throwable cause) {
        // For example, "NACK" from the handler is recorded as op=nack, in line with the lowercase
        // result tags.
        Counter.builder(TRANSPORT_FAILURES_METRIC)
                .tag("op", tagValue(operation).toLowerCase(Locale.ROOT))
                .register(meterRegistry)
                .increment();
    }

    private void countSettlement(String queueName, String result) {
        Counter.builder(SETTLEMENT_METRIC)
                .tag("result", result)
                .tag("queue", tagValue(queueName))
                .register(meterRegistry)
                .increment();
    }

    /**
     * Keeps tag values non-empty: null or blank becomes "none", so such outcomes still share one
     * counter series.
     */
    private String tagValue(String value) {
        return value == null || value.isBlank() ? "none" : value;
    }
}
