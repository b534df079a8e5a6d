/*
 * Contract for a subscriber that describes what it consumes through a SubscriptionSpec and turns a
 * Flux of DeliveryContext into a Publisher.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.DeliveryContext;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

public interface RabbitSubscribe {
    SubscriptionSpec getSubscriptionSpec();

    Publisher<?> bind(Flux<DeliveryContext> flux);
}
