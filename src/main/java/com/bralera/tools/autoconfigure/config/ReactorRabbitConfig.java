/*
 * Builds the RabbitMQ client wiring for a Spring context along two paths. The first path is always
 * active. It builds a NIO connection factory with three executors that are shut down with the
 * context, optionally fills the static publish, consume and resource connection pools that the
 * static getters and closeConnection use, and registers a noop job processor. The second path is
 * active only when application.rabbitmq.engine-enabled is "true". It builds a separate
 * named-connection factory, a recovery signal and a blocked tracker fed by listeners attached to
 * every engine connection, a sender transport that caches one connection plus a channel pool, and
 * a retrying receiver, with settlement, topology, subscribe, publish and buffering beans layered
 * on top. Each observer list puts the metrics observer first when a MeterRegistry exists, then the
 * application observers in Spring order.
 */
package com.bralera.tools.autoconfigure.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.bralera.messaging.CustomQueueException;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.logger.LogThrottle;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.JobMessagingService;
import com.bralera.tools.autoconfigure.bean.pipeline.PipelineRetry;
import com.bralera.tools.autoconfigure.bean.pipeline.TopologyManager;
import com.bralera.tools.autoconfigure.bean.pipeline.connection.ConnectionPool;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitTransportFailureClassifier;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineHealthIndicator;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineMetrics;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineRuntimeMonitor;
import com.bralera.tools.autoconfigure.bean.pipeline.processor.JobProcessor;
import com.bralera.tools.autoconfigure.bean.pipeline.processor.NoopProcessor;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.JobPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.NoopJobPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.OutboundMessageFactory;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.PublishConfirmMetrics;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.PublishConfirmObserver;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.RabbitPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.RabbitPublisherTemplate;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.BufferedPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.BufferedPublisherTemplate;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.PublishBufferMetrics;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.PublishBufferObserver;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper.PublishMonitorObserver;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.ConnectionBlockedTracker;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.ConnectionRecoverySignal;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.EngineRecoveryExceptionHandler;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.RecoveringTopologyExceptionHandler;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.DeliveryHandler;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.JobSubscriber;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.NoopJobSubscriber;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.RabbitSubscribe;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.RabbitSubscribeEngine;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.RabbitSubscribeLifecycleContainer;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliveryOutcomeObserver;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliveryOutcomeObservers;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.DeliverySettlementFactory;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.RabbitSettlementHandler;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement.SubscriberDeliveryMetrics;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;
import com.bralera.tools.autoconfigure.property.bus.GeneralRabbitMQProperties;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.ChannelPool;
import reactor.rabbitmq.ChannelPoolFactory;
import reactor.rabbitmq.ChannelPoolOptions;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Receiver;
import reactor.rabbitmq.ReceiverOptions;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;
import reactor.util.function.Tuple2;
import reactor.util.retry.Retry;

/**
 * Spring wiring for the reactor-rabbitmq transport.
 *
 * <p>This configuration owns the shared connection factory and connection pools, the Spring-managed pipeline beans
 * (topology, subscriber, publisher and runtime monitor), the pipeline health indicator, and the
 * noop processor fallback.
 */
@Configuration
@ConditionalOnClass(RabbitFlux.class)
public class ReactorRabbitConfig {
    /**
     * Shared by the configuration methods and by the nested EngineSenderTransport, whose close
     * logs through it.
     */
    private static final Logger logger = LogManager.getLogger(ReactorRabbitConfig.class);

    /**
     * Every engine bean is conditional on this prefix and name having the value "true"; a missing
     * property or any other value leaves all of them out.
     */
    private static final String NEW_ENGINE_PROPERTY_PREFIX = "application.rabbitmq";
    private static final String NEW_ENGINE_PROPERTY_NAME = "engine-enabled";

    /**
     * Derived names append a dotted suffix to DATA_QUEUE, for example DEVICE_STAT_QUEUE becomes
     * "queue.data.device-stats".
     */
    public static final String DATA_QUEUE = "queue.data";
    public static final String NOTIFY_QUEUE = "queue.notify";
    public static final String DEVICE_STAT_QUEUE = DATA_QUEUE + ".device-stats";
    public static final String VNC_SESSION_QUEUE = DATA_QUEUE + ".vnc-session";
    public static final String START_VNC_COMMAND_QUEUE = DATA_QUEUE + ".start-vnc-connection";
    public static final String CLOSE_VNC_COMMAND_QUEUE = DATA_QUEUE + ".close-vnc-connection";
    public static final String DATA_EXCHANGE = "exchange.data";
    public static final String NOTIFY_EXCHANGE = "exchange.notify";
    /**
     * 128 * 1024 * 1024 = 134217728 bytes, applied to both the primary factory and the engine
     * factory.
     */
    private static final int MAX_INBOUND_MESSAGE_BODY_SIZE = 128 * 1024 * 1024;
    // Maximum number of sender channels kept open in the engine sender's channel pool.
    private static final int SENDER_CHANNEL_POOL_MAX_CACHE = 16;

    /**
     * Static, so they are shared process-wide, and assigned only inside rabbitMQConnectionFactory
     * when the matching flag is enabled; until then they are null, so the getters and
     * closeConnection need that bean built with the flag on.
     */
    private static ConnectionPool sharedPublishConnectionPool;
    private static ConnectionPool sharedConsumeConnectionPool;
    private static ConnectionPool sharedResourceManagementConnectionPool;

    /**
     * The consume, heartbeat and topology pools of rabbitMQConnectionFactory, shut down with the
     * context.
     */
    private final List<ExecutorService> connectionFactoryExecutors = new ArrayList<>();

    /**
     * Leases a shared publish connection from the process-wide pool.
     */
    public static Tuple2<String, Mono<Connection>> getSharedPublishConnection() throws CustomQueueException {
        // Returns a name paired with a lazy connection Mono; passing that name back to
        // closeConnection routes by the "shared-publish-" prefix given to this pool's constructor.
        return sharedPublishConnectionPool.fetchConnection();
    }

    /**
     * Leases a shared subscriber connection from the process-wide pool.
     */
    public static Tuple2<String, Mono<Connection>> getSharedConsumeConnection() throws CustomQueueException {
        // Same contract as the publish getter, backed by the pool created with the
        // "shared-consume-" prefix.
        return sharedConsumeConnectionPool.fetchConnection();
    }

    /**
     * Leases a shared resource-management connection from the process-wide pool.
     */
    public static Tuple2<String, Mono<Connection>> getSharedResourceManagementConnection() throws CustomQueueException {
        // Same contract, backed by the pool created with the "shared-resource-" prefix.
        return sharedResourceManagementConnectionPool.fetchConnection();
    }

    /**
     * Routes connection close requests by name prefix back to the pool that created the connection.
     */
    public static void closeConnection(String connectionName) {
        // Prefixes are tested in order, so "shared-consume-3" goes to the consume pool; a name
        // matching no prefix is ignored without error, and a null name throws NullPointerException
        // from startsWith.
        if (connectionName.startsWith("shared-publish-")) sharedPublishConnectionPool.closeConnection(connectionName);
        else if (connectionName.startsWith("shared-consume-")) sharedConsumeConnectionPool.closeConnection(connectionName);
        else if (connectionName.startsWith("shared-resource-")) sharedResourceManagementConnectionPool.closeConnection(connectionName);
    }

    /**
     * Primary makes this the factory injected when a ConnectionFactory is requested by type alone,
     * because engineConnectionFactory has the same type; engine beans pick theirs with a
     * Qualifier.
     */
    @Bean
    @Primary
    public ConnectionFactory rabbitMQConnectionFactory(GeneralRabbitMQProperties generalRabbitMQProperties, CustomRabbitMQProperties customRabbitMQProperties) {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(generalRabbitMQProperties.getHost());
        connectionFactory.setPort(generalRabbitMQProperties.getPort());
        connectionFactory.setUsername(generalRabbitMQProperties.getUsername());
        connectionFactory.setPassword(generalRabbitMQProperties.getPassword());

        // Selects the client's NIO I/O mode for connections from this factory; the engine factory
        // uses a different mode.
        connectionFactory.useNio();
        // Core size is fixed at 10 and the keep-alive is in seconds. Because the
        // LinkedBlockingQueue is unbounded, tasks beyond the ten core threads wait in the queue
        // rather than adding threads up to getConsumeThreadPool(). A configured maximum below 10
        // makes the constructor throw IllegalArgumentException.
        final ExecutorService consumeExecutorService = new ThreadPoolExecutor(10,
                customRabbitMQProperties.getConsumeThreadPool(),
                customRabbitMQProperties.getConsumeTimeout(),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // The client runs consumer dispatch for connections from this factory on this executor.
        connectionFactory.setSharedExecutor(consumeExecutorService);

        // Heartbeat sending for these connections is scheduled on this pool, sized by
        // getScheduleThreadPool().
        final ScheduledExecutorService scheduledExecutorService = newScheduledThreadPool(customRabbitMQProperties.getScheduleThreadPool());
        connectionFactory.setHeartbeatExecutor(scheduledExecutorService);

        // Same shape as the consume pool: 10 core threads and an unbounded queue, with the maximum
        // from getTopologyThreadPool() and the keep-alive from getTopologyTimeout() in seconds.
        ExecutorService topologyExecutorService = new ThreadPoolExecutor(10,
                customRabbitMQProperties.getTopologyThreadPool(),
                customRabbitMQProperties.getTopologyTimeout(),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        connectionFactory.setTopologyRecoveryExecutor(topologyExecutorService);
        // Records all three executors so the PreDestroy method can shut them down; the client does
        // not own executors handed to it through these setters.
        connectionFactoryExecutors.addAll(List.of(consumeExecutorService, scheduledExecutorService, topologyExecutorService));

        // Each pool is built on this factory with a prefix that closeConnection later matches, and
        // only when its property flag is set.
        if (customRabbitMQProperties.isPublishSharedEnabled()) {
            sharedPublishConnectionPool = new ConnectionPool("shared-publish-", connectionFactory, customRabbitMQProperties);
            sharedPublishConnectionPool.initialize(false);
        }

        if (customRabbitMQProperties.isSharedConsumeEnabled()) {
            sharedConsumeConnectionPool = new ConnectionPool("shared-consume-", connectionFactory, customRabbitMQProperties);
            sharedConsumeConnectionPool.initialize(false);
        }

        if (customRabbitMQProperties.isSharedResourceEnabled()) {
            sharedResourceManagementConnectionPool = new ConnectionPool("shared-resource-", connectionFactory, customRabbitMQProperties);
            sharedResourceManagementConnectionPool.initialize(false);
        }

        // Handle topology-recovery failures without unwinding the affected connection's recovery.
        connectionFactory.setExceptionHandler(new RecoveringTopologyExceptionHandler());

        // Cap inbound message bodies at 128MB for all connections created from this factory.
        connectionFactory.setMaxInboundMessageBodySize(MAX_INBOUND_MESSAGE_BODY_SIZE);

        // With automatic recovery, the client reconnects after network failures and re-declares
        // topology, using the topology executor set above.
        connectionFactory.setAutomaticRecoveryEnabled(true);

        return connectionFactory;
    }

    /**
     * shutdown stops new tasks and lets queued ones finish but does not wait for them; the static
     * connection pools are not closed here.
     */
    @PreDestroy
    public void shutdownConnectionFactoryExecutors() {
        connectionFactoryExecutors.forEach(ExecutorService::shutdown);
    }

    /**
     * Registered on both paths with no conditions. Each of the three components is initialised in
     * its own try block, so a failure in one is logged and the next is still built, and the bean
     * is always returned.
     */
    @Bean
    public JobProcessor jobProcessor(CustomRabbitMQProperties customRabbitMQProperties, ConnectionFactory rabbitMQConnectionFactory, Environment environment, JwtSecurityProperties jwtSecurityProperties, ObjectMapper objectMapper, RequestIdGenerator requestIdGenerator, StatusService statusService) {
        JobMessagingService jobMessagingService = new JobMessagingService(environment, statusService);
        try {
            jobMessagingService.init(rabbitMQConnectionFactory, statusService, jwtSecurityProperties);
        } catch (Exception e) {
            // The full stack trace is flattened into one log argument; the partly initialised
            // component is still used below.
            logger.error("OnInit. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
        JobPublisher noopJobPublisher = new NoopJobPublisher(rabbitMQConnectionFactory, customRabbitMQProperties, jwtSecurityProperties, environment, objectMapper, requestIdGenerator, statusService);
        try {
            noopJobPublisher.init(rabbitMQConnectionFactory, statusService, jwtSecurityProperties);
        } catch (Exception e) {
            logger.error("OnInit. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
        JobSubscriber noopJobSubscriber = new NoopJobSubscriber(customRabbitMQProperties, rabbitMQConnectionFactory, environment, jwtSecurityProperties, objectMapper, statusService);
        try {
            noopJobSubscriber.init(rabbitMQConnectionFactory, statusService, jwtSecurityProperties);
        } catch (Exception e) {
            logger.error("OnInit. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
        // Only the noop publisher and noop subscriber are handed to the processor.
        return new NoopProcessor(environment, statusService, noopJobPublisher, noopJobSubscriber);
    }

    /**
     * A negative size makes the ScheduledThreadPoolExecutor constructor throw
     * IllegalArgumentException; the pool keeps that many core threads.
     */
    private static ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
        final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
        scheduledThreadPoolExecutor.setCorePoolSize(corePoolSize);
        return scheduledThreadPoolExecutor;
    }

    /**
     * A second factory used only by the engine sender and receiver, with no custom executors.
     * ConditionalOnMissingBean by name lets an application supply its own bean named
     * engineConnectionFactory.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean(name = "engineConnectionFactory")
    public ConnectionFactory engineConnectionFactory(GeneralRabbitMQProperties generalRabbitMQProperties) {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(generalRabbitMQProperties.getHost());
        connectionFactory.setPort(generalRabbitMQProperties.getPort());
        connectionFactory.setUsername(generalRabbitMQProperties.getUsername());
        connectionFactory.setPassword(generalRabbitMQProperties.getPassword());
        connectionFactory.netty();
        connectionFactory.setAutomaticRecoveryEnabled(true);
        connectionFactory.setMaxInboundMessageBodySize(MAX_INBOUND_MESSAGE_BODY_SIZE);
        // Engine connections (receiver and sender) use their own recovery exception handler so that
        // automatic recovery can resume after transient failures.
        connectionFactory.setExceptionHandler(new EngineRecoveryExceptionHandler());
        return connectionFactory;
    }

    /**
     * A single instance is shared by the sender, the receiver, the subscribe engine and the
     * buffered publisher; each gets listeners from it keyed by connection name, and the context
     * calls close on it at shutdown.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public ConnectionRecoverySignal connectionRecoverySignal() {
        return new ConnectionRecoverySignal();
    }

    /**
     * The tracker is created whether or not metrics exist; only the gauge depends on a registry.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public ConnectionBlockedTracker connectionBlockedTracker(ObjectProvider<MeterRegistry> meterRegistry) {
        ConnectionBlockedTracker tracker = new ConnectionBlockedTracker();
        MeterRegistry registry = meterRegistry.getIfAvailable();
        if (registry != null) {
            // The gauge holds the tracker and calls blockedCount on every read, so the value
            // follows blocked and unblocked events without manual updates.
            Gauge.builder("tvip.rabbit.connection.blocked", tracker, ConnectionBlockedTracker::blockedCount)
                    .description("Engine connections currently blocked by a broker resource alarm")
                    .register(registry);
        }
        return tracker;
    }

    /**
     * Closing the transport closes the channel pool and then the connection. Spring destroys
     * rabbitSender, which depends on this bean, before destroying this bean.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    EngineSenderTransport engineSenderTransport(@Qualifier("engineConnectionFactory") ConnectionFactory engineConnectionFactory,
                                                StatusService statusService,
                                                ConnectionRecoverySignal connectionRecoverySignal,
                                                ConnectionBlockedTracker connectionBlockedTracker) {
        // For an application named "billing" this yields "billing-sender". The buffered publisher
        // recomputes the same name, so its recovery events match the listener registered here.
        String name = senderConnectionName(statusService);
        return new EngineSenderTransport(engineConnectionFactory, name,
                connectionRecoverySignal.listenerFor(name),
                connectionBlockedTracker.listenerFor(name),
                connectionRetry("sender"), SENDER_CHANNEL_POOL_MAX_CACHE);
    }

    /**
     * Kept in one helper so the name given to listenerFor and the name passed to
     * BufferedPublisherTemplate cannot drift apart.
     */
    private static String senderConnectionName(StatusService statusService) {
        return statusService.getApplicationName() + "-sender";
    }

    @Bean(destroyMethod = "close")
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean(name = "rabbitSender")
    Sender rabbitSender(EngineSenderTransport engineSenderTransport) {
        // The sender takes both its connection and its channels from the transport, so it reuses
        // the transport's single cached connection instead of opening its own.
        return RabbitFlux.createSender(new SenderOptions()
                .connectionMono(engineSenderTransport.connectionMono())
                .channelPool(engineSenderTransport.channelPool()));
    }

    /**
     * Creates the receiver on a named engine connection. {@link #connectionRetry} retries only recoverable
     * connection failures; non-retryable ones are not retried.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean(name = "rabbitReceiver")
    public Receiver rabbitReceiver(@Qualifier("engineConnectionFactory") ConnectionFactory engineConnectionFactory,
                                   StatusService statusService,
                                   ConnectionRecoverySignal connectionRecoverySignal,
                                   ConnectionBlockedTracker connectionBlockedTracker) {
        // The same name labels the broker connection, keys both listeners and is passed to the
        // subscribe engine, which lets the engine match recovery events to this receiver.
        String name = receiverConnectionName(statusService);
        // The supplier receives the factory set on these options and opens a named connection with
        // fresh listeners each time it runs. The configurator wraps every connection attempt in
        // the transient-only retry, so non-transient failures still reach the receiver.
        return RabbitFlux.createReceiver(new ReceiverOptions()
                .connectionFactory(engineConnectionFactory)
                .connectionSupplier(given -> newEngineConnection(given, name,
                        connectionRecoverySignal.listenerFor(name),
                        connectionBlockedTracker.listenerFor(name)))
                .connectionMonoConfigurator(mono -> mono.retryWhen(connectionRetry("receiver"))));
    }

    /**
     * Recomputed by rabbitSubscribeEngine, so the engine and the receiver's listeners share one
     * name, for example "billing-receiver".
     */
    private static String receiverConnectionName(StatusService statusService) {
        return statusService.getApplicationName() + "-receiver";
    }

    /**
     * The blocked listener is always attached. With automatic recovery enabled on the factory, the
     * client returns a connection implementing Recoverable, so the recovery listener is attached
     * too; otherwise it is skipped without error.
     */
    private static Connection newEngineConnection(ConnectionFactory connectionFactory, String name,
                                                  RecoveryListener recoveryListener,
                                                  BlockedListener blockedListener) throws Exception {
        Connection connection = connectionFactory.newConnection(name);
        connection.addBlockedListener(blockedListener);
        if (connection instanceof Recoverable recoverable) {
            recoverable.addRecoveryListener(recoveryListener);
        }
        return connection;
    }

    /**
     * Retries transient broker/network failures indefinitely. Schedulers.boundedElastic() keeps blocking client calls
     * off reactor's non-blocking scheduler under an extended outage.
     */
    private Retry connectionRetry(String role) {
        // Each call builds a new spec with a 2-second base delay. The role string appears only in
        // logs, and failures rejected by the filter end the retry and propagate to the subscriber.
        return PipelineRetry.infiniteBackoff(Duration.ofSeconds(2))
                .scheduler(Schedulers.boundedElastic())
                .filter(throwable -> isRecoverableConnectionFailure(role, throwable))
                .doBeforeRetry(signal -> logConnectionRetry(role, signal));
    }

    /**
     * Only a TRANSIENT classification is retried. Any other decision is logged once at error level
     * with its type and message, and false ends the retry sequence.
     */
    private boolean isRecoverableConnectionFailure(String role, Throwable throwable) {
        if (RabbitTransportFailureClassifier.classify(throwable) == RabbitTransportFailureClassifier.Decision.TRANSIENT) {
            return true;
        }
        logger.error("[RMQ] {} connection failed with a non-retryable error; giving up. errorType={}, reason={}",
                role, ExceptionTokenizer.errorType(throwable), throwable.getMessage());
        return false;
    }

    private void logConnectionRetry(String role, Retry.RetrySignal signal) {
        // totalRetriesInARow counts from zero, so the first retry logs attempt 1. An attempt that
        // LogThrottle treats as neither early nor late is retried without a log line.
        long attempt = signal.totalRetriesInARow() + 1;
        // Guards against a signal without a failure so the log line never dereferences null.
        String reason = signal.failure() == null ? "unknown error" : signal.failure().getMessage();
        if (LogThrottle.isEarly(attempt)) {
            logger.warn("[RMQ] {} connection retry {}: {}", role, attempt, reason);
        } else if (LogThrottle.isLate(attempt)) {
            logger.error("[RMQ] {} connection still retrying {}: {}", role, attempt, reason);
        }
    }

    /**
     * The handler is given the access-token secret from the JWT properties when it is built.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public DeliveryHandler deliveryHandler(ObjectMapper objectMapper, JwtSecurityProperties jwtSecurityProperties) {
        return new DeliveryHandler(objectMapper, jwtSecurityProperties.getAccessTokenSecret());
    }

    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public DeliveryOutcomeObservers deliveryOutcomeObservers(
            ObjectProvider<DeliveryOutcomeObserver> outcomeObservers,
            ObjectProvider<MeterRegistry> meterRegistry) {
        // Metrics always record the built-in outcome breakdown first; application observers are appended after it.
        List<DeliveryOutcomeObserver> observers = new ArrayList<>();
        MeterRegistry registry = meterRegistry.getIfAvailable();
        if (registry != null) {
            observers.add(new SubscriberDeliveryMetrics(registry));
        }
        // orderedStream follows Spring ordering for application observers; they follow the metrics
        // observer, which is present only when a registry exists, so the list may be empty.
        outcomeObservers.orderedStream().forEach(observers::add);
        return new DeliveryOutcomeObservers(observers);
    }

    /**
     * Receives the same DeliveryOutcomeObservers instance as the settlement factory, so both
     * report outcomes to one observer chain.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public RabbitSettlementHandler rabbitSettlementHandler(DeliveryOutcomeObservers deliveryOutcomeObservers) {
        return new RabbitSettlementHandler(deliveryOutcomeObservers);
    }

    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public DeliverySettlementFactory deliverySettlementFactory(RabbitSettlementHandler rabbitSettlementHandler,
                                                                  DeliveryOutcomeObservers deliveryOutcomeObservers) {
        // Shares the handler and observer chain built above, so every settlement it creates
        // reports through the same observers.
        return new DeliverySettlementFactory(rabbitSettlementHandler, deliveryOutcomeObservers);
    }

    /**
     * Topology operations run through the engine sender, so they use the transport's cached
     * connection and its channel pool.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public TopologyManager topologyManager(@Qualifier("rabbitSender") Sender sender) {
        return new TopologyManager(sender);
    }

    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public AddressResolver addressResolver(Environment environment, StatusService statusService) {
        return new AddressResolver(environment, statusService);
    }

    /**
     * The metrics observer is given the monitor it observes; without a registry the monitor has no
     * observers here.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public PipelineRuntimeMonitor pipelineRuntimeMonitor(ObjectProvider<MeterRegistry> meterRegistry) {
        PipelineRuntimeMonitor runtimeMonitor = new PipelineRuntimeMonitor();
        MeterRegistry registry = meterRegistry.getIfAvailable();
        if (registry != null) {
            runtimeMonitor.addObserver(new PipelineMetrics(registry, runtimeMonitor));
        }
        return runtimeMonitor;
    }

    /**
     * An empty destroyMethod turns off Spring's inference of a public close or shutdown method, so
     * the context does not call one on this bean.
     */
    @Bean(destroyMethod = "")
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public RabbitSubscribeEngine rabbitSubscribeEngine(DeliveryHandler deliveryHandler,
                                                          DeliverySettlementFactory deliverySettlementFactory,
                                                          TopologyManager topologyManager,
                                                          Receiver rabbitReceiver,
                                                          PipelineRuntimeMonitor runtimeMonitor,
                                                          DeliveryOutcomeObservers deliveryOutcomeObservers,
                                                          ConnectionRecoverySignal connectionRecoverySignal,
                                                          StatusService statusService) {
        // Passes the receiver connection name so the engine matches recovery events from the
        // receiver's connection.
        return new RabbitSubscribeEngine(deliveryHandler, deliverySettlementFactory, topologyManager, rabbitReceiver,
                runtimeMonitor, deliveryOutcomeObservers, connectionRecoverySignal,
                receiverConnectionName(statusService));
    }

    /**
     * The empty destroyMethod also disables inferred close or shutdown here. stream() takes the
     * RabbitSubscribe beans without applying Spring ordering, and it does so only once, when this
     * bean is created.
     */
    @Bean(destroyMethod = "")
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public RabbitSubscribeLifecycleContainer rabbitSubscribeLifecycleContainer(RabbitSubscribeEngine rabbitSubscribeEngine,
                                                                                   TopologyManager topologyManager,
                                                                                   AddressResolver addressResolver,
                                                                                   ObjectProvider<RabbitSubscribe> rabbitSubscribe,
                                                                                   PipelineRuntimeMonitor runtimeMonitor) {
        return new RabbitSubscribeLifecycleContainer(rabbitSubscribeEngine, topologyManager, addressResolver, rabbitSubscribe.stream().toList(), runtimeMonitor);
    }

    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public OutboundMessageFactory outboundMessageFactory(ObjectMapper objectMapper, StatusService statusService) {
        // Gets the shared ObjectMapper and status service for the publishers.
        return new OutboundMessageFactory(objectMapper, statusService);
    }

    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public RabbitPublisher rabbitPublisher(@Qualifier("rabbitSender") Sender rabbitSender,
                                              OutboundMessageFactory outboundMessageFactory,
                                              AddressResolver addressResolver,
                                              TopologyManager topologyManager,
                                              ObjectProvider<PublishConfirmObserver> confirmObservers,
                                              ObjectProvider<MeterRegistry> meterRegistry) {
        // Metrics always record confirms first; application observers are appended after it.
        List<PublishConfirmObserver> observers = new ArrayList<>();
        MeterRegistry registry = meterRegistry.getIfAvailable();
        if (registry != null) {
            observers.add(new PublishConfirmMetrics(registry, addressResolver));
        }
        confirmObservers.orderedStream().forEach(observers::add);
        // The template is exposed as RabbitPublisher. It publishes through the same rabbitSender
        // as TopologyManager and receives the metrics-first confirm observer list.
        return new RabbitPublisherTemplate(rabbitSender, outboundMessageFactory, addressResolver, topologyManager, observers);
    }

    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    @ConditionalOnMissingBean
    public BufferedPublisher bufferedPublisher(RabbitPublisher rabbitPublisher,
                                                  AddressResolver addressResolver,
                                                  ConnectionRecoverySignal connectionRecoverySignal,
                                                  StatusService statusService,
                                                  ObjectProvider<PublishBufferObserver> publishObservers,
                                                  ObjectProvider<MeterRegistry> meterRegistry) {
        // Metrics always record buffer outcomes first; application observers are appended after it.
        List<PublishBufferObserver> observers = new ArrayList<>();
        MeterRegistry registry = meterRegistry.getIfAvailable();
        if (registry != null) {
            observers.add(new PublishBufferMetrics(registry, addressResolver));
        }
        publishObservers.orderedStream().forEach(observers::add);
        // Wraps rabbitPublisher and keys recovery events by the sender connection name. The
        // observer list includes publishMonitorObserver, because that bean is also a
        // PublishBufferObserver under the same engine condition.
        return new BufferedPublisherTemplate(rabbitPublisher, connectionRecoverySignal, senderConnectionName(statusService), observers);
    }

    /**
     * Has no ConditionalOnMissingBean, so on the engine path it is always registered and always
     * among the buffer observers, feeding buffer outcomes into the runtime monitor.
     */
    @Bean
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    public PublishBufferObserver publishMonitorObserver(AddressResolver addressResolver, PipelineRuntimeMonitor pipelineRuntimeMonitor) {
        return new PublishMonitorObserver(addressResolver, pipelineRuntimeMonitor);
    }

    /**
     * Owns the engine's sender connection and its reactor-rabbitmq channel pool as a single resource.
     *
     * <p>Opening the connection is retried on its own; the channel pool is built on the resulting connection.
     */
    static final class EngineSenderTransport implements AutoCloseable {
        /**
         * Built once in the constructor and shared with the sender and the channel pool, so every
         * subscriber sees the same cached connection.
         */
        private final Mono<Connection> connectionMono;
        private final ChannelPool channelPool;
        /**
         * Holds the last connection emitted by a successful open, so close can reach it without
         * subscribing to connectionMono.
         */
        private final AtomicReference<Connection> connection = new AtomicReference<>();

        EngineSenderTransport(ConnectionFactory connectionFactory,
                              String name,
                              RecoveryListener recoveryListener,
                              BlockedListener blockedListener,
                              Retry connectionRetry,
                              int channelPoolMaxCache) {
            // The blocking open runs on boundedElastic and is re-subscribed on each retry.
            // doOnNext records only a successful connection. The cache keeps that connection for
            // Long.MAX_VALUE milliseconds, which is effectively forever, while errors and empty
            // results have zero TTL, so a later subscriber tries to open again. Later recovery is
            // left to the client's automatic recovery.
            this.connectionMono = Mono.fromCallable(() -> newEngineConnection(connectionFactory, name, recoveryListener, blockedListener))
                    .doOnNext(connection::set)
                    .subscribeOn(Schedulers.boundedElastic())
                    .retryWhen(connectionRetry)
                    // Cache the connection forever once opened; errors and empty results are not cached.
                    .cache(connection -> Duration.ofMillis(Long.MAX_VALUE), throwable -> Duration.ZERO, () -> Duration.ZERO);

            // Cap the number of channels kept open in the pool.
            this.channelPool = ChannelPoolFactory.createChannelPool(connectionMono, new ChannelPoolOptions()
                    .maxCacheSize(channelPoolMaxCache));
        }

        /**
         * Returns the same instance on every call, so the sender and the channel pool share one
         * cached connection.
         */
        Mono<Connection> connectionMono() {
            return connectionMono;
        }

        /**
         * The same pool instance is handed to the sender and closed by close.
         */
        ChannelPool channelPool() {
            return channelPool;
        }

        @Override
        public void close() {
            // The pool is closed before the connection so its channels are not left pointing at a
            // closed connection.
            channelPool.close();
            Connection current = connection.get();
            // Skips the close if no connection was ever opened or it is already closed. A failure
            // to close is logged with its type only and not rethrown, so context shutdown
            // continues.
            if (current != null && current.isOpen()) {
                try {
                    current.close();
                } catch (Exception e) {
                    logger.warn("[RMQ] engine sender connection did not close cleanly. errorType={}",
                            ExceptionTokenizer.errorType(e));
                }
            }
        }
    }

    /**
     * Registers the pipeline health indicator only when the {@link HealthIndicator} type is on the classpath.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(HealthIndicator.class)
    @ConditionalOnProperty(prefix = NEW_ENGINE_PROPERTY_PREFIX, name = NEW_ENGINE_PROPERTY_NAME, havingValue = "true")
    static class PipelineHealthIndicatorConfiguration {

        /**
         * Active only when HealthIndicator is on the classpath and the engine flag is "true"; the
         * indicator reports from the shared runtime monitor.
         */
        @Bean
        @ConditionalOnMissingBean
        public PipelineHealthIndicator pipelineHealthIndicator(PipelineRuntimeMonitor runtimeMonitor) {
            return new PipelineHealthIndicator(runtimeMonitor);
        }
    }

}
