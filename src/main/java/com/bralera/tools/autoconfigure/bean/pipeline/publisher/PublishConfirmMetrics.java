/*
 * Turns returned and nacked publish confirms into one Micrometer counter series per outcome and
 * target. Each callback passes a fixed outcome label to the shared count method, which resolves
 * the spec to its exchange and routing key and increments the tagged counter.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.OutboundMessageResult;

/**
 * {@link PublishConfirmObserver} that counts non-ACK publish confirms ({@code returned} = no
 * matching binding (unroutable), {@code nacked} = broker rejection), tagged by exchange and
 * routing key so a noisy target is identifiable.
 */
public class PublishConfirmMetrics implements PublishConfirmObserver {

  private static final String CONFIRM_FAILURES_METRIC = "tvip.rabbit.publisher.confirm.failures.total";

  private final MeterRegistry meterRegistry;
  private final AddressResolver addressResolver;

  public PublishConfirmMetrics(MeterRegistry meterRegistry, AddressResolver addressResolver) {
    this.meterRegistry = meterRegistry;
    this.addressResolver = addressResolver;
  }

  @Override
  public void onReturned(PublicationSpec spec, OutboundMessageResult<OutboundMessage> result) {
    count(spec, "returned");
  }

  @Override
  public void onNacked(PublicationSpec spec, OutboundMessageResult<OutboundMessage> result) {
    count(spec, "nacked");
  }

  private void count(PublicationSpec spec, String outcome) {
    // The address comes from the resolver for the spec, not from the confirm result, so the tags
    // match what the resolver gives for that spec.
    PublicationAddress address = addressResolver.resolve(spec);
    // Micrometer returns the already registered counter for the same name and tags, so repeated
    // failures on one target add to one series, while each new outcome, exchange and routing-key
    // pair adds a series.
    Counter.builder(CONFIRM_FAILURES_METRIC)
        .tag("result", outcome)
        .tag("exchange", address.exchange())
        .tag("routing_key", address.routingKey())
        .register(meterRegistry)
        .increment();
  }
}
