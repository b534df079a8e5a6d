/*
 * Turns PipelineRuntimeMonitor state into a Spring Boot Actuator health result. Status is DOWN
 * while at least one pipeline is STOPPED_PERMANENTLY and UP otherwise, even when pipelines are
 * degraded. Dead and degraded pipelines are listed as detail maps in the monitor's sorted order,
 * each list capped at twenty entries, while the counts report the full totals.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

/**
 * Health of the RabbitMQ pipeline runtime: down while any pipeline is stopped
 * permanently, with dead and degraded pipelines listed in the details.
 */
public class PipelineHealthIndicator implements HealthIndicator {

	/**
	 * Cap on each list; with 25 dead pipelines, deadCount is 25, truncated is true and
	 * deadPipelines holds the first 20 ordered by role name, then pipeline name.
	 */
	private static final int MAX_DETAILS = 20;

	private final PipelineRuntimeMonitor runtimeMonitor;

	public PipelineHealthIndicator(PipelineRuntimeMonitor runtimeMonitor) {
		this.runtimeMonitor = runtimeMonitor;
	}

	@Override
	public Health health() {
		List<PipelineRuntimeSnapshot> dead = runtimeMonitor.deadSnapshots();
		List<PipelineRuntimeSnapshot> degraded = runtimeMonitor.degradedSnapshots();
		Health.Builder builder = dead.isEmpty() ? Health.up() : Health.down();
		// Always present, so a healthy result still reports deadCount 0.
		builder.withDetail("deadCount", dead.size());
		if (!dead.isEmpty()) {
			builder.withDetail("truncated", dead.size() > MAX_DETAILS)
					.withDetail("deadPipelines", limitedDetails(dead));
		}
		// Unlike the dead section, this one is left out entirely when empty and carries no
		// truncated flag.
		if (!degraded.isEmpty()) {
			builder.withDetail("degradedCount", degraded.size())
					.withDetail("degradedPipelines", limitedDetails(degraded));
		}
		return builder.build();
	}

	private List<Map<String, Object>> limitedDetails(List<PipelineRuntimeSnapshot> snapshots) {
		return snapshots.stream()
				.limit(MAX_DETAILS)
				.map(this::details)
				.toList();
	}

	/**
	 * LinkedHashMap keeps the keys in insertion order in the rendered details; direction is the
	 * lowercased role, for example "subscriber", and the failure fields appear only when the
	 * snapshot has a failure, as degraded and permanently stopped snapshots from the monitor do.
	 */
	private Map<String, Object> details(PipelineRuntimeSnapshot snapshot) {
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("direction", snapshot.role().name().toLowerCase(Locale.ROOT));
		details.put("name", snapshot.name());
		details.put("exchange", snapshot.exchange());
		details.put("routingKey", snapshot.routingKey());
		details.put("state", snapshot.state());
		PipelineFailure failure = snapshot.failure();
		if (failure != null) {
			details.put("errorType", failure.errorType());
			details.put("message", failure.message());
			details.put("failedAt", failure.failedAt());
		}
		return details;
	}
}
