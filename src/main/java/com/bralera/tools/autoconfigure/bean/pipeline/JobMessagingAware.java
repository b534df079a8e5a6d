/*
 * Declares, through reactor-rabbitmq, the RabbitMQ exchanges, queues and bindings a service uses
 * for data and notify messages, and offers shared helpers for channels, retrying exception
 * handlers and disposal. Implementations supply the version, the name parts and the stringify
 * renaming. init combines these with the refresh-token secret from JwtSecurityProperties and the
 * ServiceInfo from StatusService to build every name. It opens one Sender and starts eight
 * declare-exchange, declare-queue, bind chains plus two standalone queue declarations, each
 * subscribed on its own and retried with backoff, so init returns before any broker work has
 * finished. A name only matches across services that compute it with the same secret, version,
 * name parts and renaming.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.pipeline.command.QueueProperties;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.DigestUtils;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.BindingSpecification;
import reactor.rabbitmq.ExceptionHandlers;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Receiver;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;
import reactor.util.retry.RetrySpec;

@Deprecated
public interface JobMessagingAware {

    static final Logger logger = LogManager.getLogger(JobMessagingAware.class);

    /**
     * First delay of the exponential backoff used by every retryWhen in init and by the connection
     * retry in createSender.
     */
    static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(1);
    /**
     * Total time the send and acknowledgment exception handlers keep retrying before they give up
     * on an operation.
     */
    static final Duration DEFAULT_EXCEPTION_TIMEOUT = Duration.ofMinutes(1);
    /**
     * Pause between two attempts of those exception handlers.
     */
    static final Duration DEFAULT_WAITING_TIMEOUT = Duration.ofMillis(500);

    static final int RETRY_LOG_LIMIT = 3;

    String getVersion();

    String getDataName();

    String getNotifyName();

    String getDataQueueName();

    String getNotifyQueueName();

    /**
     * Returns the given spec carrying the name the broker will see. init passes every exchange
     * spec and the data and notify queue specs through it, but not the random queue specs from
     * createQueueSpecification.
     */
    ExchangeSpecification stringify(ExchangeSpecification exchangeSpecification);

    QueueSpecification stringify(QueueSpecification queueSpecification);

    /**
     * statusService must be non-null, with a ServiceInfo whose type and code are set, because only
     * the two default chains pass null on to the builders. Each step sits in Mono.defer, so every
     * retry calls the sender method again instead of replaying a Mono built once. Chaining with
     * then means a binding is only tried after its exchange and its queue were declared. The
     * chains are subscribed independently and run concurrently, and nothing here waits for them or
     * keeps their Disposables.
     */
    default void init(ConnectionFactory rabbitMQConnectionFactory, StatusService statusService, JwtSecurityProperties jwtSecurityProperties) {

        ExchangeSpecification data = stringify(createDataExchangeSpecification(statusService, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        // Each chain gets its own queue with a random name from createQueueSpecification, so every
        // call to init declares new queues rather than reusing earlier ones.
        QueueSpecification dataQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        // This single Sender serves all ten declarations below and shares one cached connection.
        Sender sender = createSender(rabbitMQConnectionFactory);
        // The routing key is the MD5 hex of the array's four elements concatenated with no
        // separator. StringUtils.join on a bare array only concatenates, so the leading "." is
        // text and not a separator: with version "v9" the input is "." + secret + "v9" +
        // "data.null". RetrySpec.backoff with Long.MAX_VALUE attempts keeps retrying for as long
        // as the broker cannot be reached.
        Mono.defer(() -> sender.declareExchange(data))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.declareQueue(dataQueueSpecification)).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(data.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "data.null"}).getBytes()), dataQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .subscribe();

        // Same chain for the exchange named after the peer service type (see
        // createExtraDataExchangeSpecification), with "data.extra" as the routing-key suffix.
        ExchangeSpecification extraData = stringify(createExtraDataExchangeSpecification(statusService, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification extraDataQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        Mono.defer(() -> sender.declareExchange(extraData))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.declareQueue(extraDataQueueSpecification)).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(extraData.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "data.extra"}).getBytes()), extraDataQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .subscribe();

        // Exchange for this one instance, since its name also carries the ServiceInfo code after
        // the type.
        ExchangeSpecification customData = stringify(createCustomDataExchangeSpecification(statusService, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification customDataQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        Mono.defer(() -> sender.declareExchange(customData))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.declareQueue(customDataQueueSpecification)).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(customData.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "customData.null"}).getBytes()), customDataQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .subscribe();

        // Passing null takes the fallback branch of createCustomDataExchangeSpecification. The
        // name then depends only on the secret, version and data name, so it is the same for every
        // instance that shares those.
        ExchangeSpecification defaultData = stringify(createCustomDataExchangeSpecification(null, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification defaultDataQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        // The catch only receives exceptions thrown synchronously while this chain is built and
        // subscribed. Failures inside the deferred steps arrive as error signals and are handled
        // by retryWhen.
        try {
            Mono.defer(() -> sender.declareExchange(defaultData))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .then(Mono.defer(() -> sender.declareQueue(defaultDataQueueSpecification)).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                    .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(defaultData.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "defaultData.null"}).getBytes()), defaultDataQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                    .subscribe();
        } catch (Exception exception) {
            ExceptionTokenizer.stringifyStackTrace(exception);
        }

        // The notify chains mirror the four data chains, using getNotifyName in place of
        // getDataName and matching routing-key suffixes.
        ExchangeSpecification notify = stringify(createNotifyExchangeSpecification(statusService, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification notifyQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        Mono.defer(() -> sender.declareExchange(notify))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.declareQueue(notifyQueueSpecification)).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(notify.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "notify.null"}).getBytes()), notifyQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .subscribe();

        ExchangeSpecification extraNotify = stringify(createExtraNotifyExchangeSpecification(statusService, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification extraNotifyQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        Mono.defer(() -> sender.declareExchange(extraNotify))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.declareQueue(extraNotifyQueueSpecification)).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(extraNotify.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "notify.extra"}).getBytes()), extraNotifyQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .subscribe();

        ExchangeSpecification customNotify = stringify(createCustomNotifyExchangeSpecification(statusService, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification customNotifyQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        Mono.defer(() -> sender.declareExchange(customNotify))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.declareQueue(customNotifyQueueSpecification)))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(customNotify.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "customNotify.null"}).getBytes()), customNotifyQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                .subscribe();

        ExchangeSpecification defaultNotify = stringify(createCustomNotifyExchangeSpecification(null, BuiltinExchangeType.DIRECT.getType(), jwtSecurityProperties));
        QueueSpecification defaultNotifyQueueSpecification = createQueueSpecification(jwtSecurityProperties);
        try {
            Mono.defer(() -> sender.declareExchange(defaultNotify))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .then(Mono.defer(() -> sender.declareQueue(defaultNotifyQueueSpecification)))
                    .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                    .then(Mono.defer(() -> sender.bind(BindingSpecification.binding(defaultNotify.getName(), DigestUtils.md5DigestAsHex(StringUtils.join(new String[]{".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), "defaultNotify.null"}).getBytes()), defaultNotifyQueueSpecification.getName()))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)))
                    .subscribe();
        } catch (Exception exception) {
            ExceptionTokenizer.stringifyStackTrace(exception);
        }

        // The per-service data and notify queues are named from the service code and passed
        // through stringify. Unlike the random queues above, the same code always yields the same
        // queue names. They are declared here with no binding.
        Mono.defer(() -> sender.declareQueue(stringify(createDataQueueSpecification(statusService, jwtSecurityProperties)))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)).subscribe();
        Mono.defer(() -> sender.declareQueue(stringify(createNotifyQueueSpecification(statusService, jwtSecurityProperties)))).retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)).subscribe();
    }

    /**
     * Handler for Sender send options. It retries a failed send for up to
     * DEFAULT_EXCEPTION_TIMEOUT, waiting DEFAULT_WAITING_TIMEOUT between attempts, and only when
     * the exception matches the connection-recovery predicate; other exceptions are not retried.
     */
    default BiConsumer<Sender.SendContext, Exception> createSenderExceptionHandler() {
        return new ExceptionHandlers.RetrySendingExceptionHandler(DEFAULT_EXCEPTION_TIMEOUT, DEFAULT_WAITING_TIMEOUT, ExceptionHandlers.CONNECTION_RECOVERY_PREDICATE);
    }

    /**
     * Same retry policy, applied to acknowledgment failures on a Receiver.
     */
    default BiConsumer<Receiver.AcknowledgmentContext, Exception> createReceiverExceptionHandler() {
        return new ExceptionHandlers.RetryAcknowledgmentExceptionHandler(DEFAULT_EXCEPTION_TIMEOUT, DEFAULT_WAITING_TIMEOUT, ExceptionHandlers.CONNECTION_RECOVERY_PREDICATE);
    }

    /**
     * The name joins secret, version, data name and service type with dots. With version "v9",
     * data name "dev.exchange.data" and type "gateway" it reads
     * secret.v9.dev.exchange.data.gateway until stringify hashes it.
     */
    private ExchangeSpecification createDataExchangeSpecification(StatusService statusService, String exchangeType, JwtSecurityProperties jwtSecurityProperties) {

        ServiceInfo serviceInfo = statusService.getServiceInfo();
        return ExchangeSpecification.exchange(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getDataName(),
                        serviceInfo.getType()
                ))
                .type(exchangeType)
                .durable(true);
    }

    /**
     * Names the other side of a gateway/manager pair: type "gateway" gives "manager", and any
     * other type, "manager" included, gives "gateway". getType() must not be null, because equals
     * is called on it.
     */
    private ExchangeSpecification createExtraDataExchangeSpecification(StatusService statusService, String exchangeType, JwtSecurityProperties jwtSecurityProperties) {

        ServiceInfo serviceInfo = statusService.getServiceInfo();
        return ExchangeSpecification.exchange(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getDataName(),
                        serviceInfo.getType().equals("gateway") ? "manager" : "gateway"
                ))
                .type(exchangeType)
                .durable(true);
    }

    /**
     * With a StatusService, the instance code follows the type, so each code gets its own
     * exchange. With null, the last segment is empty, so the name ends in a dot, and the type is
     * DIRECT whatever exchangeType says.
     */
    private ExchangeSpecification createCustomDataExchangeSpecification(StatusService statusService, String exchangeType, JwtSecurityProperties jwtSecurityProperties) {

        if (statusService != null) {
            ServiceInfo serviceInfo = statusService.getServiceInfo();
            return ExchangeSpecification.exchange(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(),
                            getVersion(),
                            getDataName(),
                            serviceInfo.getType(),
                            serviceInfo.getCode()
                    ))
                    .type(exchangeType)
                    .durable(true);
        }

        return ExchangeSpecification.exchange(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getDataName(),
                        ""
                ))
                .type(BuiltinExchangeType.DIRECT.getType())
                .durable(true);
    }

    /**
     * Notify counterpart of createDataExchangeSpecification. There is no null check, so
     * statusService must be set.
     */
    private ExchangeSpecification createNotifyExchangeSpecification(StatusService statusService, String exchangeType, JwtSecurityProperties jwtSecurityProperties) {
        ServiceInfo serviceInfo = statusService.getServiceInfo();
        return ExchangeSpecification.exchange(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getNotifyName(),
                        serviceInfo.getType()
                ))
                .type(exchangeType)
                .durable(true);
    }

    private ExchangeSpecification createExtraNotifyExchangeSpecification(StatusService statusService, String exchangeType, JwtSecurityProperties jwtSecurityProperties) {

        ServiceInfo serviceInfo = statusService.getServiceInfo();
        return ExchangeSpecification.exchange(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getNotifyName(),
                        serviceInfo.getType().equals("gateway") ? "manager" : "gateway"
                ))
                .type(exchangeType)
                .durable(true);
    }

    /**
     * Notify counterpart of createCustomDataExchangeSpecification, with the same null fallback.
     */
    private ExchangeSpecification createCustomNotifyExchangeSpecification(StatusService statusService, String exchangeType, JwtSecurityProperties jwtSecurityProperties) {

        if (statusService != null) {
            ServiceInfo serviceInfo = statusService.getServiceInfo();
            return ExchangeSpecification.exchange(String.join(".",
                            jwtSecurityProperties.getRefreshTokenSecret(),
                            getVersion(),
                            getNotifyName(),
                            serviceInfo.getType(),
                            serviceInfo.getCode()
                    ))
                    .type(exchangeType)
                    .durable(true);
        }

        return ExchangeSpecification.exchange(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getNotifyName(),
                        ""
                ))
                .type(BuiltinExchangeType.DIRECT.getType())
                .durable(true);
    }

    /**
     * The queue name joins secret, version, data queue name and service code, leaving out the
     * type, so instances that share a code get the same queue. Its flags come from
     * QueueProperties.independentQueryDetails().
     */
    private QueueSpecification createDataQueueSpecification(StatusService statusService, JwtSecurityProperties jwtSecurityProperties) {


        ServiceInfo serviceInfo = statusService.getServiceInfo();
        QueueProperties queueProperties = QueueProperties.independentQueryDetails();
        return QueueSpecification.queue(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getDataQueueName(),
                        serviceInfo.getCode()
                ))
                .autoDelete(queueProperties.autoDelete())
                .durable(queueProperties.durable())
                .exclusive(queueProperties.exclusive())
                .passive(queueProperties.passive());
    }

    /**
     * Notify counterpart of createDataQueueSpecification, built from getNotifyQueueName.
     */
    private QueueSpecification createNotifyQueueSpecification(StatusService statusService, JwtSecurityProperties jwtSecurityProperties) {

        ServiceInfo serviceInfo = statusService.getServiceInfo();
        QueueProperties queueProperties = QueueProperties.independentQueryDetails();
        return QueueSpecification.queue(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        getNotifyQueueName(),
                        serviceInfo.getCode()
                ))
                .autoDelete(queueProperties.autoDelete())
                .durable(queueProperties.durable())
                .exclusive(queueProperties.exclusive())
                .passive(queueProperties.passive());
    }

    /**
     * The name is already hashed: the MD5 hex of secret.version plus a random UUID, so each call
     * yields a new 32-character name. Its flags come from QueueProperties.exchangeQueryDetails().
     */
    private QueueSpecification createQueueSpecification(JwtSecurityProperties jwtSecurityProperties) {

        QueueProperties queueProperties = QueueProperties.exchangeQueryDetails();
        return QueueSpecification.queue(DigestUtils.md5DigestAsHex(String.join(".",
                        jwtSecurityProperties.getRefreshTokenSecret(),
                        getVersion(),
                        UUID.randomUUID().toString()
                ).getBytes()))
                .autoDelete(queueProperties.autoDelete())
                .durable(queueProperties.durable())
                .exclusive(queueProperties.exclusive())
                .passive(queueProperties.passive());
    }

    private Sender createSender(ConnectionFactory rabbitMQConnectionFactory) {

        // Connection attempts are retried with backoff, and Mono.defer makes each attempt call
        // newConnection again. The cache keeps a successful Connection for Long.MAX_VALUE
        // milliseconds, so every operation on this Sender reuses it. Errors and empty completions
        // have a zero TTL, so a later subscriber tries to connect again.
        Mono<Connection> connectionMono = Mono.defer(() -> Mono.fromCallable(() -> rabbitMQConnectionFactory.newConnection("sender-")))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT))
                .cache(
                        connection -> Duration.ofMillis(Long.MAX_VALUE), // cache TTL for the connection value
                        throwable -> Duration.ZERO,  // cache TTL for error signal
                        () -> Duration.ZERO        // cache TTL for empty completion
                );
        // Both schedulers are boundedElastic because opening connections and managing resources go
        // through the blocking AMQP client.
        SenderOptions senderOptions = new SenderOptions()
                .resourceManagementScheduler(Schedulers.boundedElastic())
                .connectionSubscriptionScheduler(Schedulers.boundedElastic())
                .connectionMono(connectionMono);

        return RabbitFlux.createSender(senderOptions);
    }

    /**
     * Opens a channel and attaches the implementation's shutdown listener. It returns null if
     * either call throws, so callers must check the result.
     */
    default Channel createChannel(Connection connection) {

        try {
            Channel channel = connection.createChannel();
            channel.addShutdownListener(createChannelShutdownListener());
            return channel;
        } catch (Exception exception) {
        }

        return null;
    }

    /**
     * Closes the channel and discards any exception, including the NullPointerException a null
     * channel causes and the error from a channel that is already closed.
     */
    default void closeChannel(Channel channel) {
        try {
            channel.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Disposes every entry and carries on past any that throw, then empties the list so a second
     * call does nothing. The list must be mutable, because clear runs outside the try.
     */
    default void dispose(List<Disposable> disposables) {

        for (Disposable disposable : disposables) {
            try {
                disposable.dispose();
            } catch (Exception exception) {
            }
        }
        disposables.clear();
    }

    /**
     * Listener that createChannel attaches to each channel it opens.
     */
    ShutdownListener createChannelShutdownListener();
}
