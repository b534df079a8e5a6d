/*
 * Starts and stops Rabbit subscriptions as a Spring SmartLifecycle bean. On start it validates
 * every RabbitSubscribe, resolves its address and declares its topology. Only after all of them
 * succeed does it register each subscription with the runtime monitor, hand it to the engine and
 * keep the returned Disposable. Start and stop are serialized on one lock object, and stop tears
 * down the shared state: the running flag, the active-context map and the disposable composite. If
 * start throws, the same stop path runs in rollback mode before the exception is rethrown.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.TopologyManager;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitTransportFailureClassifier;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineEndpoint;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineRuntimeMonitor;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto.SubscriptionSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.SmartLifecycle;

import reactor.core.Disposable;
import reactor.core.Disposables;

/**
 * Spring lifecycle orchestrator for Rabbit subscription declarations.
 */
public class RabbitSubscribeLifecycleContainer implements SmartLifecycle {

    private static final Logger logger = LogManager.getLogger(RabbitSubscribeLifecycleContainer.class);
    /**
     * A phase this high makes Spring start this bean after lower-phase beans and stop it before
     * them.
     */
    private static final int PHASE = Integer.MAX_VALUE - 100;

    private final RabbitSubscribeEngine subscribeEngine;
    private final TopologyManager topologyManager;
    private final AddressResolver addressResolver;
    private final List<RabbitSubscribe> subscribes;
    private final PipelineRuntimeMonitor runtimeMonitor;
    /**
     * Lock held by start and stopInternal, so the HashMap and the composite field below are only
     * read or swapped under it.
     */
    private final Object lifecycleMonitor = new Object();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Contexts of subscriptions handed to the engine, keyed by queue name; filled by
     * startSubscriptions and emptied by stopInternal.
     */
    private final Map<String, SubscriptionRuntimeContext> activeContexts = new HashMap<>();
    /**
     * Holds one Disposable per started subscription; each stop replaces it with a fresh composite,
     * so a later start begins empty.
     */
    private Disposable.Composite subscriptionDisposables = Disposables.composite();

    public RabbitSubscribeLifecycleContainer(
            RabbitSubscribeEngine subscribeEngine,
            TopologyManager topologyManager,
            AddressResolver addressResolver,
            List<RabbitSubscribe> subscribes,
            PipelineRuntimeMonitor runtimeMonitor
    ) {
        this.subscribeEngine = subscribeEngine;
        this.topologyManager = topologyManager;
        this.addressResolver = addressResolver;
        this.subscribes = subscribes;
        this.runtimeMonitor = runtimeMonitor;
    }

    @Override
    public void start() {
        synchronized (lifecycleMonitor) {
            // Only the first caller flips the flag; a repeated start while running returns without
            // redoing any declarations.
            if (!running.compareAndSet(false, true)) {
                return;
            }
            try {
                // With no subscriptions the flag stays true, so isRunning reports true and a later
                // stop logs zero queues.
                if (subscribes.isEmpty()) {
                    logger.warn("[RMQ] no RabbitSubscribe beans found; "
                            + "subscription lifecycle container started with no subscriptions to manage");
                    return;
                }

                logger.info("[RMQ] starting Rabbit subscriptions. count={}", subscribes.size());
                // Everything is declared before anything starts, so a bad spec, a duplicate queue
                // or a topology conflict aborts startup before any consumer runs.
                List<SubscriptionRuntimeContext> subscriptionContexts = collectAndDeclareSubscriptionContexts();
                startSubscriptions(subscriptionContexts);
                logger.info("[RMQ] Rabbit subscriptions started. count={}", subscriptionContexts.size());
            } catch (RuntimeException | Error throwable) {
                stopInternal(LifecycleState.STOPPING_ROLLBACK, throwable);
                throw throwable;
            }
        }
    }

    /**
     * Builds one context per subscribe in list order and fails on the first problem. Example: if
     * two subscribes resolve to queue "orders", the first declares its topology and the second
     * throws RabbitConfigException before declaring.
     */
    private List<SubscriptionRuntimeContext> collectAndDeclareSubscriptionContexts() {
        List<SubscriptionRuntimeContext> subscriptionContexts = new ArrayList<>(subscribes.size());
        Set<String> queueNames = new HashSet<>();
        for (RabbitSubscribe subscribe : subscribes) {
            SubscriptionSpec subscriptionSpec = subscribe.getSubscriptionSpec();
            if (subscriptionSpec == null) {
                throw new RabbitConfigException("RabbitSubscribe returned null SubscriptionSpec");
            }
            SubscriptionAddress address = addressResolver.resolve(subscriptionSpec);
            if (!queueNames.add(address.queueName())) {
                throw new RabbitConfigException("Duplicate RabbitSubscribe declared for queue: "
                        + address.queueName());
            }
            // Nothing here undoes this declaration if a later subscribe in the loop fails.
            declareTopology(subscriptionSpec, address);
            subscriptionContexts.add(new SubscriptionRuntimeContext(subscribe, subscriptionSpec, address));
        }
        return subscriptionContexts;
    }

    /**
     * Blocks for up to the engine's declaration timeout. A failure the classifier recognizes as a
     * declaration conflict is rewrapped as RabbitConfigException naming the queue; any other
     * RuntimeException, a timeout from block included, is rethrown as is.
     */
    private void declareTopology(SubscriptionSpec subscriptionSpec, SubscriptionAddress address) {
        try {
            topologyManager.declareSubscriber(subscriptionSpec, address)
                    .block(RabbitSubscribeEngine.TOPOLOGY_DECLARATION_TIMEOUT);
        } catch (RuntimeException declarationFailure) {
            String conflict = RabbitTransportFailureClassifier.describeDeclarationConflict(declarationFailure);
            if (conflict != null) {
                throw new RabbitConfigException("Subscriber topology declaration failed for queue: "
                        + address.queueName() + "; " + conflict, declarationFailure);
            }
            throw declarationFailure;
        }
    }

    private void startSubscriptions(List<SubscriptionRuntimeContext> subscriptionContexts) {
        for (SubscriptionRuntimeContext context : subscriptionContexts) {
            // The context is registered before the engine call, so if startSubscription throws,
            // rollback still marks it stopping and reports it stopped, although no Disposable was
            // added for it.
            activeContexts.put(context.address().queueName(), context);
            runtimeMonitor.starting(PipelineEndpoint.ofSubscriber(context.address()));
            Disposable disposable = subscribeEngine.startSubscription(context);
            subscriptionDisposables.add(disposable);
        }
    }

    @Override
    public void stop() {
        stopInternal(LifecycleState.STOPPING_NORMAL, null);
    }

    /**
     * Shared by stop and the startup rollback; the compare-and-set makes it return at once unless
     * the container is running, so a second stop does nothing.
     */
    private void stopInternal(LifecycleState state, Throwable cause) {
        synchronized (lifecycleMonitor) {
            if (!running.compareAndSet(true, false)) {
                return;
            }

            List<SubscriptionRuntimeContext> contextsToStop = new ArrayList<>(activeContexts.values());
            // Contexts are marked before disposal, so any isActive check made during teardown
            // already sees the stop reason.
            contextsToStop.forEach(context -> context.markStopping(state));

            // The old composite is detached and both fields are reset before disposing, so the
            // shared state is already empty while disposal runs.
            Disposable.Composite disposable = subscriptionDisposables;

            activeContexts.clear();
            subscriptionDisposables = Disposables.composite();

            // After a failure inside collectAndDeclareSubscriptionContexts the map is still empty,
            // so queueCount is 0 and the rollback log reports nothing to roll back.
            logStopStarted(state, cause, contextsToStop.size());
            disposable.dispose();
            contextsToStop.forEach(context ->
                    runtimeMonitor.stopped(PipelineEndpoint.ofSubscriber(context.address()))
            );
            logStopCompleted(state, contextsToStop.size());
        }
    }

    /**
     * Rollback logs at warn level with the cause's error type; a normal stop logs at info with the
     * queue count.
     */
    private void logStopStarted(LifecycleState state, Throwable cause, int queueCount) {
        if (state == LifecycleState.STOPPING_ROLLBACK) {
            if (queueCount == 0) {
                logger.warn("[RMQ-STARTUP-ROLLBACK] subscription engine startup failed before any subscription "
                                + "started; nothing to roll back. errorType={}",
                        ExceptionTokenizer.errorType(cause));
            } else {
                logger.warn("[RMQ-STARTUP-ROLLBACK] subscription engine startup failed; rolling back started "
                                + "subscriptions. queues={}, errorType={}",
                        queueCount,
                        ExceptionTokenizer.errorType(cause));
            }
            return;
        }

        logger.info("[RMQ] stopping Rabbit subscriptions. queues={}", queueCount);
    }

    /**
     * Mirrors logStopStarted for the completion message, using the same count.
     */
    private void logStopCompleted(LifecycleState state, int stoppedQueueCount) {
        if (state == LifecycleState.STOPPING_ROLLBACK) {
            if (stoppedQueueCount == 0) {
                logger.warn("[RMQ-STARTUP-ROLLBACK] subscription engine startup aborted; no started "
                        + "subscriptions to roll back");
            } else {
                logger.warn("[RMQ-STARTUP-ROLLBACK] subscription engine startup rollback completed. rolledBackQueues={}",
                        stoppedQueueCount);
            }
            return;
        }

        logger.info("[RMQ] Rabbit subscriptions stopped. queues={}", stoppedQueueCount);
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        return PHASE;
    }

    /**
     * ACTIVE is the state every context starts in; the two stopping states record whether the stop
     * was a normal shutdown or a startup rollback.
     */
    private enum LifecycleState {
        ACTIVE,
        STOPPING_NORMAL,
        STOPPING_ROLLBACK
    }

    /**
     * Per-subscription state given to the engine: the subscribe bean, its spec, its resolved
     * address and a lifecycle state that the container changes on stop.
     */
    static final class SubscriptionRuntimeContext {
        private final RabbitSubscribe rabbitSubscribe;
        private final SubscriptionSpec subscriptionSpec;
        private final SubscriptionAddress address;
        private final AtomicReference<LifecycleState> lifecycleState =
                new AtomicReference<>(LifecycleState.ACTIVE);

        SubscriptionRuntimeContext(
                RabbitSubscribe rabbitSubscribe,
                SubscriptionSpec subscriptionSpec,
                SubscriptionAddress address
        ) {
            this.rabbitSubscribe = rabbitSubscribe;
            this.subscriptionSpec = subscriptionSpec;
            this.address = address;
        }

        RabbitSubscribe rabbitSubscribe() {
            return rabbitSubscribe;
        }

        SubscriptionSpec subscriptionSpec() {
            return subscriptionSpec;
        }

        SubscriptionAddress address() {
            return address;
        }

        private void markStopping(LifecycleState state) {
            // Only moves away from ACTIVE, so the first stop reason recorded is kept.
            lifecycleState.compareAndSet(LifecycleState.ACTIVE, state);
        }

        boolean isActive() {
            return lifecycleState.get() == LifecycleState.ACTIVE;
        }
    }
}
