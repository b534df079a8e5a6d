/*
 * Keeps the latest PipelineRuntimeSnapshot per role-and-name key and tells registered observers
 * about changes. Lifecycle calls replace the snapshot atomically with ConcurrentHashMap compute
 * and notify observers only after that step returns. onSnapshot fires only when something changed,
 * except after stopped on an existing key, while onRetry and onDegraded fire on every such call.
 * stopped and repeated stoppedPermanently calls leave a STOPPED_PERMANENTLY snapshot as it is,
 * whereas the update-based calls replace it. The health indicator and metrics read the sorted
 * lists and the 0/1 state values.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-safe registry of the latest state of configured pipelines,
 * notifying registered observers of state changes.
 */
public class PipelineRuntimeMonitor {

	/**
	 * Listing order is the role enum name as text, so PUBLISHER before SUBSCRIBER, then the
	 * pipeline name; for example PUBLISHER/orders, SUBSCRIBER/a, SUBSCRIBER/b.
	 */
	private static final Comparator<PipelineRuntimeSnapshot> SNAPSHOT_ORDER =
			Comparator.<PipelineRuntimeSnapshot, String>comparing(snapshot -> snapshot.role().name())
					.thenComparing(PipelineRuntimeSnapshot::name);

	/**
	 * At most one entry per key, and nothing removes entries; stopping only changes the stored
	 * state.
	 */
	private final ConcurrentMap<PipelineKey, PipelineRuntimeSnapshot> snapshots = new ConcurrentHashMap<>();
	/**
	 * CopyOnWriteArrayList lets each notification loop iterate a stable copy while observers are
	 * added concurrently.
	 */
	private final List<PipelineRuntimeObserver> observers = new CopyOnWriteArrayList<>();

	/**
	 * Null is ignored. After being added, the observer receives onSnapshot for every existing
	 * snapshot in sorted order to catch up; a change racing with this replay can reach it twice.
	 */
	public void addObserver(PipelineRuntimeObserver observer) {
		if (observer == null) {
			return;
		}
		observers.add(observer);
		snapshots().forEach(observer::onSnapshot);
	}

	public void starting(PipelineEndpoint endpoint) {
		update(endpoint, PipelineState.STARTING, null);
	}

	public void running(PipelineEndpoint endpoint) {
		update(endpoint, PipelineState.RUNNING, null);
	}

	/**
	 * onSnapshot fires only if update saw a change, but onRetry fires on every call; three
	 * retrying calls in a row after running give one onSnapshot and three onRetry calls.
	 */
	public void retrying(PipelineEndpoint endpoint, Throwable cause, long attempt) {
		PipelineRuntimeSnapshot snapshot = update(endpoint, PipelineState.RETRYING, null);
		observers.forEach(observer -> observer.onRetry(snapshot, cause, attempt));
	}

	/**
	 * failure() builds a new object with a fresh timestamp each time, and update compares failures
	 * by reference, so every degraded call replaces the snapshot and fires onSnapshot as well as
	 * onDegraded.
	 */
	public void degraded(PipelineEndpoint endpoint, Throwable cause) {
		PipelineRuntimeSnapshot snapshot = update(endpoint, PipelineState.DEGRADED, failure(endpoint, cause));
		observers.forEach(observer -> observer.onDegraded(snapshot, cause));
	}

	public void stopped(PipelineEndpoint endpoint) {
		stopped(endpoint.key());
	}

	public void stopped(PipelineRole role, String name) {
		stopped(new PipelineKey(role, name));
	}

	/**
	 * Only an existing snapshot is touched, so an unknown key produces no entry and no
	 * notification. A STOPPED_PERMANENTLY snapshot is kept unchanged, yet its non-null result
	 * still triggers onSnapshot.
	 */
	public void stopped(PipelineKey key) {
		PipelineRuntimeSnapshot snapshot = snapshots.computeIfPresent(key, (ignored, current) -> {
			if (current.state() == PipelineState.STOPPED_PERMANENTLY) {
				return current;
			}
			// Leaving STOPPED clears any failure recorded by degraded.
			return new PipelineRuntimeSnapshot(current.endpoint(), PipelineState.STOPPED, null);
		});
		if (snapshot != null) {
			notifySnapshot(snapshot);
		}
	}

	/**
	 * Returns true and fires onSnapshot and then onTerminalFailure only on the first move into
	 * STOPPED_PERMANENTLY; later calls keep the first failure and return false. Unlike stopped, it
	 * creates a snapshot for a key seen for the first time.
	 */
	public boolean stoppedPermanently(PipelineEndpoint endpoint, Throwable cause) {
		// Set inside the compute function so that afterwards the caller knows whether this call
		// made the transition, while the notification runs outside the atomic map step.
		AtomicBoolean firstTransition = new AtomicBoolean(false);
		PipelineRuntimeSnapshot snapshot = snapshots.compute(endpoint.key(), (ignored, current) -> {
			if (current != null && current.state() == PipelineState.STOPPED_PERMANENTLY) {
				return current;
			}
			firstTransition.set(true);
			return new PipelineRuntimeSnapshot(endpoint, PipelineState.STOPPED_PERMANENTLY, failure(endpoint, cause));
		});
		if (firstTransition.get()) {
			notifySnapshot(snapshot);
			observers.forEach(observer -> observer.onTerminalFailure(snapshot));
			return true;
		}
		return false;
	}

	/**
	 * Sorted, unmodifiable list built from the map's weakly consistent view, so changes made while
	 * it runs may or may not appear.
	 */
	public Collection<PipelineRuntimeSnapshot> snapshots() {
		return snapshots.values().stream()
				.sorted(SNAPSHOT_ORDER)
				.toList();
	}

	public List<PipelineRuntimeSnapshot> deadSnapshots() {
		return snapshotsInState(PipelineState.STOPPED_PERMANENTLY);
	}

	public List<PipelineRuntimeSnapshot> degradedSnapshots() {
		return snapshotsInState(PipelineState.DEGRADED);
	}

	/**
	 * Unsorted scan that stops at the first permanently stopped pipeline.
	 */
	public boolean hasDeadPipelines() {
		return snapshots.values().stream()
				.anyMatch(snapshot -> snapshot.state() == PipelineState.STOPPED_PERMANENTLY);
	}

	/**
	 * Backs the metrics gauges: 1.0 when the key's current state equals the given state, otherwise
	 * 0.0, including for keys never seen.
	 */
	public double stateValue(PipelineKey key, PipelineState state) {
		PipelineRuntimeSnapshot snapshot = snapshots.get(key);
		if (snapshot == null) {
			return 0.0;
		}
		return snapshot.state() == state ? 1.0 : 0.0;
	}

	public double deadValue(PipelineKey key) {
		return stateValue(key, PipelineState.STOPPED_PERMANENTLY);
	}

	public double degradedValue(PipelineKey key) {
		return stateValue(key, PipelineState.DEGRADED);
	}

	private List<PipelineRuntimeSnapshot> snapshotsInState(PipelineState state) {
		return snapshots.values().stream()
				.filter(snapshot -> snapshot.state() == state)
				.sorted(SNAPSHOT_ORDER)
				.toList();
	}

	/**
	 * Keeps the current snapshot only if it has the same state, the same failure object and the
	 * same exchange and routing key; a missing entry always counts as a change. For example,
	 * running twice in a row notifies once, while a new exchange under the same name replaces the
	 * entry. Either way the stored snapshot is returned.
	 */
	private PipelineRuntimeSnapshot update(
			PipelineEndpoint endpoint,
			PipelineState state,
			PipelineFailure failure
	) {
		AtomicBoolean changed = new AtomicBoolean(false);
		PipelineRuntimeSnapshot snapshot = snapshots.compute(endpoint.key(), (ignored, current) -> {
			if (current != null
					&& current.state() == state
					&& current.failure() == failure
					&& Objects.equals(current.exchange(), endpoint.exchange())
					&& Objects.equals(current.routingKey(), endpoint.routingKey())) {
				return current;
			}
			changed.set(true);
			return new PipelineRuntimeSnapshot(endpoint, state, failure);
		});
		if (changed.get()) {
			notifySnapshot(snapshot);
		}
		return snapshot;
	}

	private void notifySnapshot(PipelineRuntimeSnapshot snapshot) {
		observers.forEach(observer -> observer.onSnapshot(snapshot));
	}

	/**
	 * Keeps only the error type and message, with the message null for a null cause, and stamps
	 * the current time, so repeated calls with one cause still give distinct failures.
	 */
	private PipelineFailure failure(PipelineEndpoint endpoint, Throwable cause) {
		return new PipelineFailure(
				endpoint.role(),
				endpoint.name(),
				endpoint.exchange(),
				endpoint.routingKey(),
				ExceptionTokenizer.errorType(cause),
				cause == null ? null : cause.getMessage(),
				Instant.now()
		);
	}
}
