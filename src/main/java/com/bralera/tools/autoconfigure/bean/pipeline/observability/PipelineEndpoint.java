/*
 * Describes one monitored AMQP endpoint, whose role and name form the PipelineKey under which
 * runtime state, health details and metrics are kept.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionAddress;

import java.util.Objects;

/**
 * One configured AMQP endpoint watched by the pipeline runtime monitor.
 *
 * <p>The endpoint is the identity used for health and metrics.
 */
public record PipelineEndpoint(
		PipelineRole role,
		String name,
		String exchange,
		String routingKey
) {

	/**
	 * Rejects a null role and a null or blank name, and maps null exchange and routing key to "",
	 * so later equality checks and tags never see null there.
	 */
	public PipelineEndpoint(PipelineRole role, String name, String exchange, String routingKey) {
		this.role = Objects.requireNonNull(role, "role required");
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("pipeline endpoint name required");
		}
		this.name = name;
		this.exchange = exchange == null ? "" : exchange;
		this.routingKey = routingKey == null ? "" : routingKey;
	}

	/**
	 * Identity covers only role and name, so two endpoints differing just in exchange or routing
	 * key share one key and one monitor snapshot.
	 */
	public PipelineKey key() {
		return new PipelineKey(role, name);
	}

	public static PipelineEndpoint subscriber(String queueName, String exchange, String routingKey) {
		return new PipelineEndpoint(PipelineRole.SUBSCRIBER, queueName, exchange, routingKey);
	}

	public static PipelineEndpoint ofSubscriber(SubscriptionAddress address) {
		return subscriber(address.queueName(), address.exchangeAddress(), address.routingKey());
	}

	/**
	 * The name joins exchange and routing key; for example exchange "orders" with key "created"
	 * gives "orders|created", and a blank key gives "orders". A null exchange with a blank key
	 * yields a null name, which the constructor rejects.
	 */
	public static PipelineEndpoint publisher(String exchange, String routingKey) {
		String name = routingKey == null || routingKey.isBlank()
				? exchange
				: exchange + "|" + routingKey;
		return new PipelineEndpoint(PipelineRole.PUBLISHER, name, exchange, routingKey);
	}
}
