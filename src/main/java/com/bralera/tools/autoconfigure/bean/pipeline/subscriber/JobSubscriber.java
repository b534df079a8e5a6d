/*
 * Manages RabbitMQ subscriptions through Reactor RabbitMQ for an abstract consumer. initialize
 * builds a Sender and a Receiver around lazily connecting Monos, on dedicated connections or on
 * named shared ones from ReactorRabbitConfig. The subscribe methods then declare a queue, or an
 * exchange plus a fresh queue and a binding, before consuming from it. Queue, exchange and routing
 * names are MD5 hex digests of dot-joined strings built from the refresh-token secret, the
 * version, the active profiles and service info, so publishers must build the same strings. Each
 * delivery goes through handle, which reads its authentication and payload and calls the
 * overridable execute. Every subscription call records its arguments, and a connection shutdown
 * listener uses them to run cleanup, initialize again and replay them.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.ShutdownListener;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.messaging.CustomQueueException;
import com.bralera.messaging.MessageFacade;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.pipeline.EventSetting;
import com.bralera.tools.autoconfigure.bean.pipeline.JobMessagingAware;
import com.bralera.tools.autoconfigure.bean.pipeline.command.QueueProperties;
import com.bralera.tools.autoconfigure.bean.pipeline.command.QueueType;
import com.bralera.tools.autoconfigure.bean.pipeline.recovery.SubscriberArguments;
import com.bralera.tools.autoconfigure.config.ReactorRabbitConfig;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.util.DigestUtils;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.AcknowledgableDelivery;
import reactor.rabbitmq.BindingSpecification;
import reactor.rabbitmq.ConsumeOptions;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Receiver;
import reactor.rabbitmq.ReceiverOptions;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;
import reactor.util.function.Tuple2;
import reactor.util.retry.RetrySpec;

/**
 * Subclasses tune behaviour through protected fields and hooks: sharedConnection must be set
 * before initialize reads it, and queueType before any named queue is declared. expires adds a
 * queue expiry, execute receives each accepted delivery, and subscribeReactive handles entries
 * recorded with an event setting.
 */
@Deprecated
public abstract class JobSubscriber implements JobMessagingAware
{

    private static final Logger logger = LogManager.getLogger(JobSubscriber.class);
    protected final StatusService statusService;
    protected final CustomRabbitMQProperties customRabbitMQProperties;
    protected final ConnectionFactory rabbitMQConnectionFactory;
    private final Environment environment;
    /**
     * Two secrets come from these properties. The refresh-token secret salts every hashed queue,
     * exchange and routing-key name, and the access-token secret is passed to MessageFacade to
     * read the authentication carried by each delivery.
     */
    private final JwtSecurityProperties jwtSecurityProperties;
    private final ObjectMapper objectMapper;
    /**
     * Assigned in initialize and replaced by each rebuild. The subscribe pipelines read these
     * fields inside deferred lambdas, so they use whichever instance is current when the deferred
     * publisher is subscribed.
     */
    private Sender sender;
    private Receiver receiver;
    /**
     * The connection holders are filled from doOnSuccess when a connection Mono emits, not when
     * initialize runs, so they stay null until the sender or receiver first subscribes to its
     * connection.
     */
    private final AtomicReference<Connection> senderConnection = new AtomicReference<>();
    /**
     * The names of the shared connections are set only in shared mode and are kept so cleanup can
     * ask ReactorRabbitConfig to close them by name.
     */
    private String senderConnectionName;
    private final AtomicReference<Connection> receiverConnection = new AtomicReference<>();
    /**
     * Holds the cached resource-management channel of the sender; cleanup closes it while it is
     * still open and then clears it.
     */
    private final AtomicReference<Channel> resourceChannel = new AtomicReference<>();
    /**
     * Holds null until a connection first succeeds. It becomes true after that or after a
     * successful rebuild, and false once the shutdown listener sees a loss not started by the
     * application; resubscribe rebuilds only while it is false.
     */
    private final AtomicReference<Boolean> connectionActive = new AtomicReference<>();
    private String receiverConnectionName;
    /**
     * Read by initialize, cleanup and createConsumeOptions. Changing it after initialize makes
     * cleanup release a different kind of connection than initialize set up.
     */
    protected boolean sharedConnection = false;
    /**
     * Selects the QueueProperties used by createQueueSpecification(String), the named-queue path;
     * the random-queue path does not read it.
     */
    protected QueueType queueType = QueueType.UNKNOWN;
    /**
     * A copy-on-write list, because inner consumer subscriptions are added from reactor callback
     * threads while cleanup may be disposing the list.
     */
    private final List<Disposable> disposables = new CopyOnWriteArrayList<>();
    /**
     * Set at the start of every handled delivery, before authentication or parsing, so it also
     * records deliveries that are then dropped.
     */
    private LocalDateTime lastTimestamp;
    /**
     * Every distinct subscription request is recorded here so resubscribe can replay it after a
     * rebuild; this class never removes entries.
     */
    private final List<SubscriberArguments> subscriberArguments = new ArrayList<>();

    JobSubscriber(CustomRabbitMQProperties customRabbitMQProperties,
                  ConnectionFactory rabbitMQConnectionFactory,
                  Environment environment,
                  JwtSecurityProperties jwtSecurityProperties,
                  ObjectMapper objectMapper,
                  StatusService statusService)
    {
        this.rabbitMQConnectionFactory = rabbitMQConnectionFactory;
        this.customRabbitMQProperties = customRabbitMQProperties;
        this.environment = environment;
        this.jwtSecurityProperties = jwtSecurityProperties;
        this.objectMapper = objectMapper;
        this.statusService = statusService;
    }

    /**
     * Wraps initialize(ConnectionFactory) with the injected factory. It logs the message, stack
     * trace and cause of any failure and swallows it, so callers, resubscribe included, cannot
     * tell that the sender or receiver failed to build.
     */
    public void initialize()
    {
        try
        {
            this.initialize(rabbitMQConnectionFactory);
        }
        catch (Exception e)
        {
            logger.error(
                    "{} : {}. {} : {}",
                    e.getMessage(),
                    ExceptionTokenizer.stringifyStackTrace(e),
                    e.getCause() != null ? e.getCause().getMessage() : "",
                    e.getCause() != null ? ExceptionTokenizer.stringifyStackTrace(e.getCause()) : ""
            );
        }
    }

    /**
     * Only builds lazy publishers and wraps them in a Sender and a Receiver; no connection opens
     * here, because the connection Monos run only when subscribed. The sender half runs first, and
     * a failure there throws before the receiver half starts.
     */
    public void initialize(final ConnectionFactory rabbitMQConnectionFactory) throws CustomQueueException
    {
        try
        {
            final Mono<Connection> senderConnectionMono;

            // Shared mode takes a named connection Mono from ReactorRabbitConfig instead of
            // opening one. It stores the name for cleanup and attaches the same shutdown listener
            // and state updates as the dedicated path.
            if (sharedConnection)
            {
                final Tuple2<String, Mono<Connection>> connectionTuple = ReactorRabbitConfig.getSharedResourceManagementConnection();
                this.senderConnectionName = connectionTuple.getT1();
                senderConnectionMono = connectionTuple.getT2().doOnSuccess(connection -> {
                    connection.addShutdownListener(createConnectionShutdownListener());
                    this.senderConnection.set(connection);
                    this.connectionActive.set(true);
                });
            }
            else
            {
                // Opens a dedicated connection with the client-provided name "sender-". Failed
                // attempts retry with exponential backoff starting at DEFAULT_TIMEOUT and an
                // effectively unlimited count. cache keeps a successful connection for
                // Duration.ofMillis(Long.MAX_VALUE) but gives errors and empty results zero TTL,
                // so later subscribers share one connection while a failure is attempted anew.
                senderConnectionMono = Mono.defer(() -> Mono.fromCallable(() -> rabbitMQConnectionFactory.newConnection("sender-")))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                        .cache(element -> Duration.ofMillis(Long.MAX_VALUE), throwable -> Duration.ZERO, () -> Duration.ZERO)
                        .doOnSuccess(connection -> {
                            // The listener drives recovery: a loss not started by the application
                            // flips connectionActive to false, and a later notification with a
                            // null cause runs resubscribe.
                            connection.addShutdownListener(createConnectionShutdownListener());
                            this.senderConnection.set(connection);
                            this.connectionActive.set(true);
                        });
            }

            // Subscribes to the cached sender connection Mono, so the channel is opened on that
            // same connection. Failures of createChannel retry with backoff, and a successful
            // channel is cached the same way.
            final Mono<Channel> resourceChannelMono = Mono.defer(() -> Mono.from(senderConnectionMono))
                    .map(this::createChannel)
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .cache(element -> Duration.ofMillis(Long.MAX_VALUE), throwable -> Duration.ZERO, () -> Duration.ZERO)
                    .doOnSuccess(channel -> this.resourceChannel.set(channel));

            // The sender receives both Monos, so its declarations run on the cached resource
            // channel of the sender connection.
            this.sender = this.createSender(senderConnectionMono, resourceChannelMono);
        }
        catch (Exception e)
        {
            logger.error("Error in sender initialize: {}", ExceptionTokenizer.stringifyStackTrace(e));
            throw new CustomQueueException("Error while creating resource sender. ", e);
        }

        // The receiver half mirrors the sender half. It uses its own connection Mono, either a
        // second dedicated connection named "receiver-" or the shared consume connection.
        try
        {
            final Mono<Connection> receiverConnectionMono;

            if (sharedConnection)
            {
                final Tuple2<String, Mono<Connection>> connectionTuple = ReactorRabbitConfig.getSharedConsumeConnection();
                this.receiverConnectionName = connectionTuple.getT1();
                receiverConnectionMono = connectionTuple.getT2().doOnSuccess(connection -> {
                    connection.addShutdownListener(createConnectionShutdownListener());
                    this.receiverConnection.set(connection);
                    this.connectionActive.set(true);
                });
            }
            else
            {
                receiverConnectionMono = Mono.defer(() -> Mono.fromCallable(() -> rabbitMQConnectionFactory.newConnection("receiver-")))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                        .cache(element -> Duration.ofMillis(Long.MAX_VALUE), throwable -> Duration.ZERO, () -> Duration.ZERO)
                        .doOnSuccess(connection -> {
                            connection.addShutdownListener(createConnectionShutdownListener());
                            this.receiverConnection.set(connection);
                            this.connectionActive.set(true);
                        });
            }

            // The receiver only gets a connection Mono; each consume call subscribes to it.
            this.receiver = this.createReceiver(receiverConnectionMono);
        }
        catch (Exception e)
        {
            logger.error("Error in receiver initialize: {}", ExceptionTokenizer.stringifyStackTrace(e));
            throw new CustomQueueException("Error while creating consume receiver. ", e);
        }
    }

    /**
     * Runs as the container's destroy callback and only logs failures. Because cleanup stops at
     * its first failing step, resources after that step stay open.
     */
    @PreDestroy
    public void clear()
    {
        try
        {
            this.cleanup();
        }
        catch (Exception e)
        {
            logger.error("Error in cleanup: {}", ExceptionTokenizer.stringifyStackTrace(e));
            logger.error(ExceptionTokenizer.stringifyStackTrace(e));
        }
    }

    /**
     * Tears down in a fixed order: dedicated sender connection, sender, dedicated receiver
     * connection, receiver, every subscription, the resource channel, then shared connections by
     * name. A failing step throws CustomQueueException and skips all later steps. The connection
     * and channel steps check isOpen first, so a second call skips those already closed.
     */
    public void cleanup() throws CustomQueueException
    {

        if (!sharedConnection) closeSenderConnection();

        if (sender != null)
        {
            try
            {
                sender.close();
            }
            catch (Exception e)
            {
                logger.error("Error in sender cleanup: {}", ExceptionTokenizer.stringifyStackTrace(e));
                throw new CustomQueueException("Error while closing resource sender. ", e);
            }
        }

        // In shared mode the connections are not closed here directly; they are released by name
        // through ReactorRabbitConfig at the end.
        if (!sharedConnection)
        {
            final Connection receiverConnection = this.receiverConnection.get();
            if (receiverConnection != null && receiverConnection.isOpen())
            {
                try
                {
                    receiverConnection.close();
                    // Only the receiver holder is cleared after closing. senderConnection keeps
                    // the closed connection, and its isOpen check skips it on the next call.
                    this.receiverConnection.set(null);
                }
                catch (Exception e)
                {
                    logger.error("Error in receiver cleanup: {}", ExceptionTokenizer.stringifyStackTrace(e));
                    throw new CustomQueueException("Error while closing consume receiver connection. ", e);
                }
            }
        }

        if (receiver != null)
        {
            try
            {
                receiver.close();
            }
            catch (Exception e)
            {
                // Unlike the other steps, this failure is thrown without being logged here.
                throw new CustomQueueException("Error while closing consume receiver. ", e);
            }
        }

        // Hands every declaration pipeline and every consumer subscription to dispose, since the
        // subscribe methods add both kinds to this list.
        dispose(disposables);

        final Channel channel = resourceChannel.get();
        if (channel != null && channel.isOpen())
        {
            closeChannel(channel);
            resourceChannel.set(null);
        }

        if (sharedConnection)
        {
            final String sendConnectionName = this.senderConnectionName;
            if (StringUtils.isNotEmpty(sendConnectionName))
            {
                ReactorRabbitConfig.closeConnection(sendConnectionName);
            }

            final String receiveConnectionName = this.receiverConnectionName;
            if (StringUtils.isNotEmpty(receiveConnectionName))
            {
                ReactorRabbitConfig.closeConnection(receiveConnectionName);
            }
        }

    }

    @Override
    public String getVersion()
    {
        // The version is part of every hashed name, so changing it moves all subscriptions to new
        // queues, exchanges and routing keys.
        return "v9";
    }

    @Override
    public String getDataName()
    {
        // Joins the active profiles with "/" and appends ".exchange.data". Profiles dev and eu
        // give "dev/eu.exchange.data"; no active profiles give ".exchange.data".
        return String.join(".", String.join("/", environment.getActiveProfiles()), "exchange", "data");
    }

    @Override
    public String getNotifyName()
    {
        // Joins profiles with "." rather than "/", so dev and eu give "dev.eu.exchange.notify".
        // The subscribe methods use this name without the slash replacement they apply to the data
        // name.
        return String.join(".", String.join(".", environment.getActiveProfiles()), "exchange", "notify");
    }

    @Override
    public String getDataQueueName()
    {
        // Uses the same scheme as the data exchange name: profiles dev and eu give
        // "dev/eu.queue.data". The subscribe paths turn "/" into "." before hashing.
        return String.join(".", String.join("/", environment.getActiveProfiles()), "queue", "data");
    }

    @Override
    public String getNotifyQueueName()
    {
        // Profiles dev and eu give "dev/eu.queue.notify". The subscribe paths choose this name
        // whenever messageType is anything other than exactly "data".
        return String.join(".", String.join("/", environment.getActiveProfiles()), "queue", "notify");
    }

    @Override
    public ExchangeSpecification stringify(final ExchangeSpecification exchangeSpecification)
    {
        // Replaces the name with the 32-character MD5 hex of its lower-cased form, so names
        // differing only in case map to the same exchange. The bytes come from the platform
        // default charset.
        return exchangeSpecification.name(
                DigestUtils.md5DigestAsHex(exchangeSpecification.getName().toLowerCase().getBytes())
        );
    }

    @Override
    public QueueSpecification stringify(final QueueSpecification queueSpecification)
    {
        // Applies the same digest rule, lower-casing then MD5 hex, to queue names.
        return queueSpecification.name(
                DigestUtils.md5DigestAsHex(queueSpecification.getName().toLowerCase().getBytes())
        );
    }

    /**
     * Returns the time of the last delivery handed to handle, or null if none has arrived since
     * construction; rebuilds do not reset it.
     */
    protected LocalDateTime getLastTimestamp()
    {
        return lastTimestamp;
    }

    protected Receiver getReceiver()
    {
        return receiver;
    }

    /**
     * Sets the queue expiry for both createQueueSpecification variants. A value above zero is sent
     * as the RabbitMQ x-expires argument, in milliseconds; the default -1 adds no argument.
     */
    protected Integer expires()
    {
        return -1;
    }

    /**
     * Consumes without acknowledgement from a per-service queue whose name is derived below,
     * declaring the queue first. It returns true once the pipeline is subscribed, before the queue
     * exists, because declaration retries in the background. Only exceptions thrown synchronously,
     * while reading service info or building the name, lead to false.
     */
    protected boolean subscribeNoAck(final String messageType,
                                     final ConsumeOptions consumeOptions,
                                     final Class<?>... payloadClasses)
    {
        try
        {
            final ServiceInfo serviceInfo = serviceInfo();
            // Recorded with manualAck false and no exchange, binding key or event setting, which
            // is how resubscribe routes the entry back to this overload.
            storeSubscriberArguments(false, serviceInfo, messageType, null, null, consumeOptions, null, payloadClasses);

            // The queue name is the MD5 hex of "secret.version.queueName.serviceCode", with the
            // "/" of the queue name turned into "." before hashing. For example, with profiles dev
            // and eu, the data queue "dev/eu.queue.data" becomes "dev.eu.queue.data" inside the
            // hashed string. Whoever publishes must build the same string to reach this queue.
            final String address = DigestUtils.md5DigestAsHex(
                    String.join(
                            ".",
                            jwtSecurityProperties.getRefreshTokenSecret(),
                            this.getVersion(),
                            (messageType.equals("data") ? this.getDataQueueName() : this.getNotifyQueueName()).replaceAll("/", "."),
                            serviceInfo.getCode()
                    ).getBytes()
            );

            // The consumer starts only in the declareOk callback, so it never consumes from an
            // undeclared queue. The outer subscription is stored at once and the inner one when
            // the callback runs.
            final Disposable disposable = Mono
                    .defer(() -> sender.declareQueue(createQueueSpecification(address)))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .subscribe(declareOk -> {
                        // consumeNoAck uses broker-side automatic acknowledgement, so each message
                        // is settled once it is sent. With transientErrors(true), the backoff
                        // restarts from DEFAULT_TIMEOUT after any delivery arrives, so a consumer
                        // that fails after running a while does not resume from a long delay.
                        final Disposable internalDisposable = Flux
                                .defer(() -> receiver.consumeNoAck(address, consumeOptions))
                                .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                                .subscribe(delivery -> handle(delivery, payloadClasses));
                        disposables.add(internalDisposable);
                    });

            disposables.add(disposable);
            return true;
        }
        catch (Exception e)
        {
            logger.error("Error in subscribing to {}. {}", messageType, ExceptionTokenizer.stringifyStackTrace(e));
        }
        return false;
    }

    /**
     * Subscribes through an exchange and consumes without acknowledgement. It declares a durable
     * direct exchange named from the message type and the exchange argument, then a freshly named
     * queue, then a binding keyed from bindingKey. Each call creates a new queue, so repeated
     * calls give separate queues bound to the same exchange and key.
     */
    protected boolean subscribeNoAck(final ServiceInfo serviceInfo,
                                     final String messageType,
                                     final String exchange,
                                     final String bindingKey,
                                     final ConsumeOptions consumeOptions,
                                     final Class<?>... payloadClasses)
    {
        // Stored before the try, so the entry is recorded even if building the names throws.
        storeSubscriberArguments(false, serviceInfo, messageType, exchange, bindingKey, consumeOptions, null, payloadClasses);

        try
        {
            // The exchange name is the MD5 of "<refresh secret>.<version>.<base>.<suffix>". The
            // base is the data exchange name with "/" turned into ".", or the notify name as is.
            // The suffix is "<service type>.<service code>" when exchange contains "custom",
            // otherwise exchange itself. For example, data with profiles dev and eu and exchange
            // "orders" hashes "<refresh secret>.v9.dev.eu.exchange.data.orders".
            final String address = DigestUtils.md5DigestAsHex(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(),
                            this.getVersion(),
                            messageType.equals("data") ? this.getDataName().replaceAll("/", ".") : this.getNotifyName(),
                            exchange.contains("custom") ? String.join(".", serviceInfo.getType(), serviceInfo.getCode()) : exchange)
                    .getBytes());

            // The routing key is the MD5 of "<refresh secret>.<version>.<profiles joined by
            // dots>.<bindingKey>.<service code>". A publisher must compute the same digest for its
            // message to reach this queue.
            final String applicationPath = DigestUtils.md5DigestAsHex(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(), this.getVersion(), String.join(".", environment.getActiveProfiles()), bindingKey, serviceInfo.getCode())
                    .getBytes());

            // The random queue name is captured once here, so the declare, bind and consume steps
            // all refer to the same queue.
            final QueueSpecification queueSpecification = createQueueSpecification();
            final String generatedQueueName = queueSpecification.getName();

            // Declaring the exchange, declaring the queue and binding run strictly in sequence
            // through then, each with its own unlimited backoff. A failed bind therefore retries
            // only the bind, without redeclaring the exchange.
            final Disposable disposable = Mono.defer(() -> sender.declareExchange(createExchangeSpecification(address)))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .then(
                            Mono.defer(() -> sender.declareQueue(queueSpecification))
                                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    )
                    .then(
                            Mono.defer(() -> sender.bind(createBinding(address, applicationPath, queueSpecification.getName())))
                                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    )
                    .subscribe(bindOk -> {
                        final Disposable internalDisposable = Flux
                                .defer(() -> receiver.consumeNoAck(generatedQueueName, consumeOptions))
                                .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                                .subscribe(delivery -> handle(delivery, payloadClasses));
                        disposables.add(internalDisposable);
                    });

            disposables.add(disposable);

            return true;
        }
        catch (Exception e)
        {
            logger.error("Error in subscribing to {}. {}", messageType, ExceptionTokenizer.stringifyStackTrace(e));
        }
        return false;
    }

    /**
     * Subscribes to a per-service queue with a choice of acknowledgement: true consumes with
     * manual acknowledgement, false with reactor's auto-acknowledge. The queue name is built as in
     * subscribeNoAck(String, ...). manualAck is unboxed, so a null throws before anything is
     * declared.
     */
    protected boolean subscribe(Boolean manualAck,
                                final String messageType,
                                final ConsumeOptions consumeOptions,
                                final Class<?>... payloadClasses)
    {
        final ServiceInfo serviceInfo = serviceInfo();
        // Recorded with the given manualAck. resubscribe replays only true entries through this
        // overload and sends false ones to subscribeNoAck.
        storeSubscriberArguments(manualAck, serviceInfo, messageType, null, null, consumeOptions, null, payloadClasses);

        try
        {
            final String address = DigestUtils.md5DigestAsHex(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(),
                            this.getVersion(),
                            (messageType.equals("data") ? this.getDataQueueName() : this.getNotifyQueueName()).replaceAll("/", "."),
                            serviceInfo.getCode())
                    .getBytes());

            // In manual mode each delivery arrives as an AcknowledgableDelivery and is settled
            // only by ackDelivery or by execute. In auto mode reactor acknowledges each message
            // itself.
            if (manualAck)
            {
                final Disposable disposable = Mono
                        .defer(() -> sender.declareQueue(createQueueSpecification(address)))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                        .subscribe(declareOk -> {
                            final Disposable internalDisposable = Flux
                                    .defer(() -> receiver.consumeManualAck(address, consumeOptions))
                                    .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                                    .subscribe(delivery -> handle(delivery, payloadClasses));
                            disposables.add(internalDisposable);
                        });

                disposables.add(disposable);
            }
            else
            {
                final Disposable disposable = Mono
                        .defer(() -> sender.declareQueue(createQueueSpecification(address)))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                        .subscribe(declareOk -> {
                            final Disposable internalDisposable = Flux
                                    .defer(() -> receiver.consumeAutoAck(address, consumeOptions))
                                    .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                                    .subscribe(delivery -> handle(delivery, payloadClasses));
                            disposables.add(internalDisposable);
                        });

                disposables.add(disposable);
            }

            return true;
        }
        catch (Exception e)
        {
            logger.error("Error in subscribing to {}. {}", messageType, ExceptionTokenizer.stringifyStackTrace(e));
        }
        return false;
    }

    /**
     * Service info is fetched from StatusService on each call, so the plain subscribe overloads
     * hash the service code current at subscription time, including when resubscribe replays them.
     */
    protected ServiceInfo serviceInfo()
    {
        return this.statusService.getServiceInfo();
    }

    /**
     * Subscribes through an exchange with a choice of acknowledgement, using the same exchange
     * name, routing key and fresh-queue scheme as subscribeNoAck(ServiceInfo, ...). true consumes
     * with manual acknowledgement, false with auto-acknowledge.
     */
    protected boolean subscribe(Boolean manualAck,
                                final ServiceInfo serviceInfo,
                                final String messageType,
                                final String exchange,
                                final String bindingKey,
                                final ConsumeOptions consumeOptions,
                                final Class<?>... payloadClasses)
    {
        storeSubscriberArguments(manualAck, serviceInfo, messageType, exchange, bindingKey, consumeOptions, null, payloadClasses);

        try
        {
            final String address = DigestUtils.md5DigestAsHex(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(),
                            this.getVersion(),
                            messageType.equals("data") ? this.getDataName().replaceAll("/", ".") : this.getNotifyName(),
                            exchange.contains("custom") ? String.join(".", serviceInfo.getType(), serviceInfo.getCode()) : exchange)
                    .getBytes());

            final String applicationPath = DigestUtils.md5DigestAsHex(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(), this.getVersion(), String.join(".", environment.getActiveProfiles()), bindingKey, serviceInfo.getCode())
                    .getBytes());

            final QueueSpecification queueSpecification = createQueueSpecification();
            final String generatedQueueName = queueSpecification.getName();

            if (manualAck)
            {
                final Disposable disposable = Mono
                        .defer(() -> sender.declareExchange(createExchangeSpecification(address)))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                        .then(Mono.defer(() -> sender.declareQueue(queueSpecification))
                                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                        .then(Mono.defer(() -> sender.bind(createBinding(address, applicationPath, generatedQueueName)))
                                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                        .subscribe(bindOk -> {
                            final Disposable internalDisposable = Flux
                                    .defer(() -> receiver.consumeManualAck(generatedQueueName, consumeOptions))
                                    .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                                    .subscribe(delivery -> handle(delivery, payloadClasses));
                            disposables.add(internalDisposable);
                        });
                disposables.add(disposable);
            }
            else
            {
                final Disposable disposable = Mono.defer(() -> sender.declareExchange(createExchangeSpecification(address)))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                        .then(Mono.defer(() -> sender.declareQueue(queueSpecification))
                                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                        .then(Mono.defer(() -> sender.bind(createBinding(address, applicationPath, generatedQueueName)))
                                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                        .subscribe(bindOk -> {
                            final Disposable internalDisposable = Flux
                                    .defer(() -> receiver.consumeAutoAck(generatedQueueName, consumeOptions))
                                    .doOnError(throwable -> logger.error("Error in consuming. {}", ExceptionTokenizer.stringifyStackTrace(throwable)))
                                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT).transientErrors(true))
                                    .subscribe(delivery -> handle(delivery, payloadClasses));
                            disposables.add(internalDisposable);
                        });
                disposables.add(disposable);
            }

            return true;
        }
        catch (Exception e)
        {
            logger.error("Error in subscribing to {}. {}", messageType, ExceptionTokenizer.stringifyStackTrace(e));
        }
        return false;
    }

    /**
     * Hook for subclasses; the default does nothing. handle calls it only with a
     * BaseAuthenticationToken and a parsed payload. A normal return counts as handled without an
     * acknowledgement, and a thrown exception leads to an acknowledgement. In manual-ack mode, a
     * delivery that an override returns from without settling stays unacknowledged.
     */
    protected void execute(final Delivery delivery, Object payload, BaseAuthenticationToken authenticationToken)
    {

    }

    /**
     * Acknowledges only AcknowledgableDelivery instances, the type emitted by consumeManualAck;
     * other deliveries pass untouched. It returns true even when ack throws, since the error is
     * only logged.
     */
    protected boolean ackDelivery(Delivery delivery)
    {
        try
        {
            if (delivery instanceof AcknowledgableDelivery acknowledgableDelivery)
            {
                acknowledgableDelivery.ack();
            }
        }
        catch (Exception e)
        {
            logger.error("Error in acknowledging. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }

        return true;
    }

    /**
     * Both branches build identical options: prefetch from the configured qos, the two hook
     * methods below, and the handler from createReceiverExceptionHandler.
     */
    protected ConsumeOptions createConsumeOptions()
    {
        if (sharedConnection)
        {
            return new ConsumeOptions()
                    .qos(customRabbitMQProperties.getQos())
                    .hookBeforeEmitBiFunction(this::hookBeforeEmitBiFunction)
                    .stopConsumingBiFunction(this::stopConsumingBiFunction)
                    .exceptionHandler(this.createReceiverExceptionHandler());
        }
        else
        {
            return new ConsumeOptions()
                    .qos(customRabbitMQProperties.getQos())
                    .hookBeforeEmitBiFunction(this::hookBeforeEmitBiFunction)
                    .stopConsumingBiFunction(this::stopConsumingBiFunction)
                    .exceptionHandler(this.createReceiverExceptionHandler());
        }
    }

    /**
     * The receiver calls this for every delivery before emitting it; the default true leaves every
     * delivery emitted.
     */
    protected Boolean hookBeforeEmitBiFunction(Long number, Delivery delivery)
    {
        return true;
    }

    /**
     * The receiver checks this for each delivery. With the default false, the hook never completes
     * the consumer flux.
     */
    protected Boolean stopConsumingBiFunction(Long number, Delivery delivery)
    {
        return false;
    }

    /**
     * Stamps the time, reads the authentication, tries the payload classes in order, then
     * dispatches to execute. Every subscribe lambda discards the boolean result. Every early exit
     * acknowledges, so deliveries without a readable authentication or payload are dropped rather
     * than redelivered.
     */
    private boolean handle(final Delivery delivery, final Class<?>... payloadClasses)
    {
        this.lastTimestamp = LocalDateTime.now();
        Authentication authenticationToken = null;
        try
        {
            // An exception while reading the token is swallowed and treated like a missing token.
            authenticationToken = MessageFacade.fetchAuthentication(delivery, jwtSecurityProperties.getAccessTokenSecret());
        }
        catch (Exception ignored)
        {
        }

        if (authenticationToken == null)
        {
            return ackDelivery(delivery);
        }

        Object payload = null;

        // Classes are tried in the order given. The first class that yields a non-null payload
        // wins, and a class that throws is skipped. With no payload classes the loop does nothing
        // and the delivery is acknowledged below.
        for (Class<?> payloadClass : payloadClasses)
        {
            try
            {
                payload = MessageFacade.fetchPayload(delivery, objectMapper, payloadClass);
                if (payload != null) break;
            }
            catch (Exception ignored)
            {
            }
        }

        if (payload == null)
        {
            return ackDelivery(delivery);
        }

        // An authentication of any other type is acknowledged without calling execute.
        if (authenticationToken instanceof BaseAuthenticationToken authentication)
        {
            try
            {
                execute(delivery, payload, authentication);
                // A successful run returns without acknowledging, so in manual-ack mode settling
                // the delivery is left to execute.
                return true;
            }
            catch (Exception e)
            {
                // Any failure while executing is logged and falls through to acknowledging the
                // delivery.
                logger.error("Error in executing delivery {}. {}", delivery.getEnvelope().getDeliveryTag(),
                        ExceptionTokenizer.stringifyStackTrace(e));
            }
            return ackDelivery(delivery);
        }
        else
        {
            return ackDelivery(delivery);
        }
    }

    /**
     * Connection subscription and resource declarations both run on the bounded elastic scheduler,
     * which keeps the blocking client calls off the calling thread.
     */
    private Sender createSender(Mono<Connection> connectionMono, Mono<Channel> channelMono)
    {
        SenderOptions senderOptions = new SenderOptions()
                .resourceManagementChannelMono(channelMono)
                .resourceManagementScheduler(Schedulers.boundedElastic())
                .connectionSubscriptionScheduler(Schedulers.boundedElastic())
                .connectionMono(connectionMono);

        return RabbitFlux.createSender(senderOptions);
    }

    /**
     * The receiver subscribes to its own connection Mono on the bounded elastic scheduler and does
     * not use the sender's channel.
     */
    private Receiver createReceiver(Mono<Connection> connectionMono)
    {
        ReceiverOptions receiverOptions = new ReceiverOptions()
                .connectionSubscriptionScheduler(Schedulers.boundedElastic())
                .connectionMono(connectionMono);

        return RabbitFlux.createReceiver(receiverOptions);
    }

    /**
     * A direct exchange routes a message only to queues bound with exactly its routing key, here
     * the hashed applicationPath.
     */
    private ExchangeSpecification createExchangeSpecification(final String name)
    {
        return ExchangeSpecification
                .exchange(name)
                .type("direct")
                .durable(true);
    }

    /**
     * Builds the queue for exchange subscriptions. Its name is the MD5 of the refresh secret, the
     * version and a random UUID, so each call yields a new queue. Its flags come from
     * QueueProperties.exchangeQueryDetails, independent of queueType.
     */
    private QueueSpecification createQueueSpecification()
    {
        final QueueProperties queueProperties = QueueProperties.exchangeQueryDetails();
        final QueueSpecification queueSpecification = QueueSpecification
                .queue(
                        DigestUtils.md5DigestAsHex(
                                String.join(".",
                                        jwtSecurityProperties.getRefreshTokenSecret(),
                                        this.getVersion(),
                                        UUID.randomUUID().toString()).getBytes()
                        )
                )
                .autoDelete(queueProperties.autoDelete())
                .durable(queueProperties.durable())
                .exclusive(queueProperties.exclusive())
                .passive(queueProperties.passive());

        final Integer expires = expires();

        // expires() is unboxed here, so an override returning null throws; zero and negative
        // values skip the argument.
        if (expires > 0)
        {
            final Map<String, Object> arguments = new HashMap<>();
            arguments.put("x-expires", expires);
            queueSpecification.arguments(arguments);
        }

        return queueSpecification;
    }

    /**
     * Builds the named queue for the per-service subscriptions and declareQueueReactive. Its flags
     * come from queueType, UNKNOWN unless a subclass sets it. The broker refuses to redeclare an
     * existing queue with different flags or arguments, so all callers for a name must agree on
     * queueType and expires.
     */
    protected final QueueSpecification createQueueSpecification(final String queueName)
    {
        final QueueProperties queueProperties = QueueProperties.independentQueryDetails(queueType);
        final QueueSpecification queueSpecification = QueueSpecification.queue(queueName)
                .autoDelete(queueProperties.autoDelete())
                .durable(queueProperties.durable())
                .exclusive(queueProperties.exclusive())
                .passive(queueProperties.passive());

        final Integer expires = expires();
        if (expires > 0)
        {
            final Map<String, Object> arguments = new HashMap<>();
            arguments.put("x-expires", expires);
            queueSpecification.arguments(arguments);
        }

        return queueSpecification;
    }

    /**
     * Binds queueName to the exchange named address, under the routing key applicationPath.
     */
    private BindingSpecification createBinding(String address, String applicationPath, String queueName)
    {
        return BindingSpecification.binding()
                .exchange(address)
                .queue(queueName)
                .routingKey(applicationPath);
    }

    /**
     * Closes the dedicated sender connection only while it is open and wraps any failure in
     * CustomQueueException; the holder stays set.
     */
    private void closeSenderConnection() throws CustomQueueException
    {
        final Connection senderConnection = this.senderConnection.get();
        if (senderConnection != null && senderConnection.isOpen())
        {
            try
            {
                senderConnection.close();
            }
            catch (Exception e)
            {
                throw new CustomQueueException("Error while closing resource sender connection. ", e);
            }
        }
    }

    /**
     * Adds the entry only when no equal entry exists. Replaying a subscription during resubscribe
     * records its arguments again, and this check keeps that from growing the list when the stored
     * entry compares equal. Lookup is linear in the list size.
     */
    protected final void storeSubscriberArguments(final Boolean manualAck,
                                                  final ServiceInfo serviceInfo,
                                                  final String messageType,
                                                  final String exchange,
                                                  final String bindingKey,
                                                  final ConsumeOptions consumeOptions,
                                                  final EventSetting eventSetting,
                                                  final Class<?>... payloadClasses)
    {
        SubscriberArguments newSubscribeArguments = new SubscriberArguments(manualAck,
                serviceInfo,
                messageType,
                exchange,
                bindingKey,
                consumeOptions,
                eventSetting,
                payloadClasses);
        if (!subscriberArguments.contains(newSubscribeArguments))
        {
            subscriberArguments.add(newSubscribeArguments);
        }
    }

    /**
     * Rebuilds only while connectionActive is false: it runs cleanup, then initialize, then
     * replays each recorded entry. synchronized keeps two shutdown notifications from rebuilding
     * at once. A cleanup failure throws before initialize runs. The flag is overwritten for each
     * entry, so it reports the last one replayed. With no entries it stays false, and
     * connectionActive is set true only on a true result.
     */
    @SuppressWarnings({"DuplicatedCode"})
    private synchronized boolean resubscribe() throws CustomQueueException
    {
        boolean resubscribed = false;

        if (!connectionActive.get())
        {

            cleanup();

            initialize();

            for (SubscriberArguments arguments : subscriberArguments)
            {
                final Boolean manualAck = arguments.manualAck();
                final ServiceInfo serviceInfo = arguments.serviceInfo();

                final String messageType = arguments.messageType();
                final String exchange = arguments.exchange();
                final String bindingKey = arguments.bindingKey();
                final ConsumeOptions consumeOptions = arguments.consumeOptions();
                final Class<?>[] payloadClasses = arguments.pClasses();
                final EventSetting eventSetting = arguments.eventSetting();

                // Dispatch mirrors how entries were recorded. An event setting goes to
                // subscribeReactive, no exchange and no binding key to a per-service queue, and
                // anything else to an exchange subscription. Within each, manualAck picks the
                // acknowledging overload. For example, an entry stored by subscribe(false, "data",
                // ...) replays through subscribeNoAck("data", ...).
                if (eventSetting != null)
                {
                    // subscribeReactive returns nothing, so such an entry counts as resubscribed
                    // with no result to check.
                    this.subscribeReactive(messageType, consumeOptions, eventSetting, payloadClasses);
                    resubscribed = true;
                }
                else if (exchange == null && bindingKey == null)
                {
                    if (manualAck)
                    {
                        resubscribed = this.subscribe(manualAck, messageType, consumeOptions, payloadClasses);
                    }
                    else
                    {
                        resubscribed = this.subscribeNoAck(messageType, consumeOptions, payloadClasses);
                    }

                }
                else
                {
                    if (manualAck)
                    {
                        resubscribed = this.subscribe(manualAck, serviceInfo, messageType, exchange, bindingKey, consumeOptions, payloadClasses);
                    }
                    else
                    {
                        resubscribed = this.subscribeNoAck(serviceInfo, messageType, exchange, bindingKey, consumeOptions, payloadClasses);
                    }

                }

            }

        }
        if (resubscribed)
        {
            this.connectionActive.set(true);
        }
        return resubscribed;
    }

    private ShutdownListener createConnectionShutdownListener()
    {
        // Only a null cause triggers resubscribe: RecoveringTopologyExceptionHandler notifies the
        // listeners of a recovered connection, whose close reason is null, when its topology could
        // not be recovered. A close started by this application is just logged. Any other loss
        // records connectionActive as false, so that this resubscribe rebuilds.
        return cause -> {
            if (cause == null)
            {
                try
                {
                    // Recovery runs on the thread delivering the shutdown notification; a
                    // CustomQueueException from cleanup is logged here and not rethrown.
                    this.resubscribe();
                }
                catch (CustomQueueException e)
                {
                    logger.error("Error while recovery topology: {}", ExceptionTokenizer.stringifyStackTrace(e));
                }
            }
            else if (cause.isInitiatedByApplication())
            {
                logger.info("Not reconnecting connection, we disconnected explicitly.");
            }
            else
            {
                this.connectionActive.set(false);
                logger.error("AMQP connection lost! Trying reconnect.");
            }
        };
    }

    /**
     * A no-op: channel shutdowns are not acted on, and recovery is driven only by the connection
     * listeners.
     */
    @Override
    public ShutdownListener createChannelShutdownListener()
    {
        return cause -> {
        };
    }

    protected final JwtSecurityProperties jwtSecurityProperties()
    {
        return this.jwtSecurityProperties;
    }

    protected final ObjectMapper objectMapper()
    {
        return objectMapper;
    }

    /**
     * Returns the live list rather than a copy, so subscriptions that subclasses add to it are
     * also disposed by cleanup.
     */
    protected final List<Disposable> disposables()
    {
        return disposables;
    }

    /**
     * Returns the declaration Mono without subscribing or retrying; nothing reaches the broker
     * until the caller subscribes.
     */
    protected final Mono<?> declareQueueReactive(final String address)
    {
        return this.sender.declareQueue(createQueueSpecification(address));
    }

    /**
     * Does nothing by default. resubscribe calls it for entries with a non-null event setting,
     * which the subscribe methods of this class never record.
     */
    protected void subscribeReactive(final String messageType, final ConsumeOptions consumeOptions,
                                     final EventSetting eventSetting, final Class<?>... payloadClasses)
    {

    }

}
