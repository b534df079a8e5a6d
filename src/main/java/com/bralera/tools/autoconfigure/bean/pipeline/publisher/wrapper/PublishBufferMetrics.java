/*
 * Turns publication-buffer observer callbacks into three Micrometer counters: rejected emits,
 * unresolved confirms and events queued for replay. Each counter is tagged with the exchange and
 * routing key that the AddressResolver derives from the spec. Callbacks it does not override keep
 * the interface's no-op defaults.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import reactor.core.publisher.Sinks;

/**
 * {@link PublishBufferObserver} that reports publication-buffer drops, unresolved confirms and replays as
 * Micrometer counters, tagged with the publication exchange and routing key.
 */
public class PublishBufferMetrics implements PublishBufferObserver {

    private static final String DROPPED_METRIC = "tvip.rabbit.publisher.buffer.dropped.total";
    private static final String UNRESOLVED_METRIC = "tvip.rabbit.publisher.confirm.unresolved.total";
    private static final String REPLAYED_METRIC = "tvip.rabbit.publisher.confirm.replayed.total";

    private final MeterRegistry meterRegistry;
    private final AddressResolver addressResolver;

    public PublishBufferMetrics(MeterRegistry meterRegistry, AddressResolver addressResolver) {
        this.meterRegistry = meterRegistry;
        this.addressResolver = addressResolver;
    }

    @Override
    public void onEmitRejected(PublicationSpec spec, Sinks.EmitResult result) {
        // Adds one per rejected emit whatever the EmitResult is, since that result is not used as
        // a tag.
        counter(DROPPED_METRIC, spec).increment();
    }

    @Override
    public void onConfirmsUnresolved(PublicationSpec spec, int count) {
        // Adds the whole batch count, so settling 4 unresolved confirms raises the counter by 4.
        counter(UNRESOLVED_METRIC, spec).increment(count);
    }

    @Override
    public void onReplayQueued(PublicationSpec spec, int count) {
        counter(REPLAYED_METRIC, spec).increment(count);
    }

    /**
     * The address is resolved on every call; Micrometer's register returns the existing counter
     * for the same name and tags, so repeated calls add to one series per exchange and routing
     * key.
     */
    private Counter counter(String metric, PublicationSpec spec) {
        PublicationAddress address = addressResolver.resolve(spec);
        return Counter.builder(metric)
                .tag("exchange", address.exchange())
                .tag("routing_key", address.routingKey())
                .register(meterRegistry);
    }

}
