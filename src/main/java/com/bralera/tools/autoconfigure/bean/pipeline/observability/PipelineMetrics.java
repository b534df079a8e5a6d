/*
 * Observes PipelineRuntimeMonitor and publishes Micrometer meters for each pipeline endpoint.
 * Every callback first makes sure that endpoint's gauges exist; those gauges keep the monitor and
 * the key and read the current state only when scraped, so they never need updating. Retry and
 * terminal-failure callbacks also increment counters tagged with the endpoint identity and an
 * error type. Because the monitor replays existing snapshots when an observer is added, endpoints
 * reported earlier also get gauges.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers dynamic Micrometer meters backed by the runtime monitor.
 * Gauges are registered once per endpoint as it appears; they read the latest
 * snapshot at scrape time.
 */
public class PipelineMetrics implements PipelineRuntimeObserver {

	/**
	 * Meter names; identity tags are direction, name, exchange and routing_key, so each endpoint
	 * has its own series under each name.
	 */
	private static final String STATE_METRIC = "tvip.rabbit.pipeline.state";
	private static final String DEAD_METRIC = "tvip.rabbit.pipeline.dead";
	private static final String DEGRADED_METRIC = "tvip.rabbit.pipeline.degraded";
	private static final String TERMINAL_FAILURES_METRIC = "tvip.rabbit.pipeline.terminal.failures.total";
	private static final String RETRIES_METRIC = "tvip.rabbit.pipeline.retries.total";

	private final MeterRegistry meterRegistry;
	private final PipelineRuntimeMonitor runtimeMonitor;
	/**
	 * Keys whose gauges are already registered; the concurrent set makes add an atomic check, so
	 * racing callbacks for one endpoint register its gauges exactly once.
	 */
	private final Set<PipelineKey> registeredEndpoints = ConcurrentHashMap.newKeySet();

	public PipelineMetrics(MeterRegistry meterRegistry, PipelineRuntimeMonitor runtimeMonitor) {
		this.meterRegistry = meterRegistry;
		this.runtimeMonitor = runtimeMonitor;
	}

	@Override
	public void onSnapshot(PipelineRuntimeSnapshot snapshot) {
		registerEndpointGauges(snapshot);
	}

	@Override
	public void onRetry(PipelineRuntimeSnapshot snapshot, Throwable cause, long attempt) {
		registerEndpointGauges(snapshot);
		// Registering a counter with an existing name and tag set returns the meter already in the
		// registry, so each error_type value accumulates in its own series across retries.
		Counter.builder(RETRIES_METRIC)
				.tags(identityTags(snapshot))
				.tag("error_type", ExceptionTokenizer.errorType(cause))
				.register(meterRegistry)
				.increment();
	}

	@Override
	public void onDegraded(PipelineRuntimeSnapshot snapshot, Throwable cause) {
		registerEndpointGauges(snapshot);
	}

	@Override
	public void onTerminalFailure(PipelineRuntimeSnapshot snapshot) {
		registerEndpointGauges(snapshot);
		PipelineFailure failure = snapshot.failure();
		// A null failure becomes "Unknown" and a blank error type becomes "none"; snapshots passed
		// from stoppedPermanently carry a failure.
		Counter.builder(TERMINAL_FAILURES_METRIC)
				.tags(identityTags(snapshot))
				.tag("error_type", failure == null ? "Unknown" : tagValue(failure.errorType()))
				.register(meterRegistry)
				.increment();
	}

	private void registerEndpointGauges(PipelineRuntimeSnapshot snapshot) {
		PipelineKey key = snapshot.key();
		if (!registeredEndpoints.add(key)) {
			return;
		}
		List<Tag> identityTags = identityTags(snapshot);
		// One 0/1 gauge per PipelineState, tagged with the lowercased state name; at most one of
		// them reads 1 for a key at any scrape, and all read 0 if the monitor has no snapshot for
		// it.
		for (PipelineState state : PipelineState.values()) {
			Gauge.builder(STATE_METRIC, runtimeMonitor, monitor -> monitor.stateValue(key, state))
					.tags(identityTags)
					.tag("state", state.name().toLowerCase(Locale.ROOT))
					.register(meterRegistry);
		}
		// Dedicated series equal to the STOPPED_PERMANENTLY and DEGRADED state gauges, readable
		// without filtering on the state tag.
		Gauge.builder(DEAD_METRIC, runtimeMonitor, monitor -> monitor.deadValue(key))
				.tags(identityTags)
				.register(meterRegistry);
		Gauge.builder(DEGRADED_METRIC, runtimeMonitor, monitor -> monitor.degradedValue(key))
				.tags(identityTags)
				.register(meterRegistry);
	}

	/**
	 * The endpoint's role, lowercased, becomes direction; name, exchange and routing key pass
	 * through tagValue, so an empty exchange is tagged "none".
	 */
	private List<Tag> identityTags(PipelineRuntimeSnapshot snapshot) {
		return List.of(
				Tag.of("direction", snapshot.role().name().toLowerCase(Locale.ROOT)),
				Tag.of("name", tagValue(snapshot.name())),
				Tag.of("exchange", tagValue(snapshot.exchange())),
				Tag.of("routing_key", tagValue(snapshot.routingKey()))
		);
	}

	/**
	 * Null, empty or whitespace-only values become "none".
	 */
	private String tagValue(String value) {
		return value == null || value.isBlank() ? "none" : value;
	}
}
