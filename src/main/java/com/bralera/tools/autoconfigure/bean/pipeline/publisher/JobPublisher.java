/*
 * Publishes streams of payloads to RabbitMQ through reactor-rabbitmq. initialize() assembles a
 * lazily opened connection (private or shared), a channel pool, a resource-management channel and
 * a Sender. notify() and data() map each payload to an OutboundMessage whose address and
 * application path are MD5 hashes of the refresh-token secret, the version tag, the active
 * profiles, the routing key and the service type or code, and report the outcome as a
 * Mono<Boolean>. When no address results, a queue is declared before sending. cleanup() closes
 * what initialize() opened, and a channel shutdown listener deletes and redeclares a hashed queue
 * named in a broker error mentioning x-message-ttl.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.messaging.AuthenticationAware;
import com.bralera.messaging.CustomQueueException;
import com.bralera.messaging.MessageFacade;
import com.bralera.messaging.ServiceInfoAware;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.bean.pipeline.JobMessagingAware;
import com.bralera.tools.autoconfigure.bean.pipeline.command.QueueProperties;
import com.bralera.tools.autoconfigure.bean.pipeline.command.QueueType;
import com.bralera.tools.autoconfigure.config.ReactorRabbitConfig;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.ChannelPool;
import reactor.rabbitmq.ChannelPoolFactory;
import reactor.rabbitmq.ChannelPoolOptions;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.SendOptions;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;
import reactor.util.retry.RetrySpec;

/**
 * @deprecated Legacy RabbitMQ publisher.
 */
@Deprecated
public abstract class JobPublisher implements JobMessagingAware {

	private static final Logger logger = LogManager.getLogger(JobPublisher.class);

	/**
	 * Matches 32 lowercase hex characters, the shape of every MD5 name made by stringify and by
	 * the address hashes, so the shutdown listener can pull such a name out of a broker error
	 * message.
	 */
	private final Pattern QUEUE_NAME_PATTERN = Pattern.compile("[a-f0-9]{32}");

	protected final StatusService statusService;

	private final ConnectionFactory rabbitMQConnectionFactory;

	protected final CustomRabbitMQProperties customRabbitMQProperties;

	private final JwtSecurityProperties jwtSecurityProperties;

	private final Environment environment;

	private final ObjectMapper objectMapper;

	private final RequestIdGenerator requestIdGenerator;

	// Send channels

	private Sender sender;

	/**
	 * Holds the privately opened connection so cleanup() can close it; only the non-shared path
	 * sets it, through the doOnSuccess on the connection Mono.
	 */
	private final AtomicReference<Connection> connection = new AtomicReference<>();

	/**
	 * Built in initializeInternally; every send and redeclareQueue read it, so both need
	 * initialize() to have run first.
	 */
	private SendOptions sendOptions;

	/**
	 * Set only in shared mode, and used by cleanup() to release the shared connection through
	 * ReactorRabbitConfig.
	 */
	private String connectionName;

	/**
	 * A subclass must set this before initialize(), where it picks the connection source;
	 * cleanup() reads it again to choose between closing the private connection and releasing the
	 * shared one by name, so it should stay unchanged between the two calls.
	 */
	protected boolean sharedConnection = false;

	private final List<Disposable> disposables = new ArrayList<>();

	/**
	 * Channel the Sender uses for declarations, stored on first success so cleanup() can close it.
	 */
	private final AtomicReference<Channel> resourceChannel = new AtomicReference<>();

	// Sample sending

	private long sampleEventSendPeriod = 60L;

	private boolean sample = false;

	// Queue settings

	protected QueueType queueType = QueueType.UNKNOWN;

	/**
	 * When true, every queue built by createQueueSpecification gets an x-message-ttl argument of
	 * messageTtlMillis().
	 */
	protected boolean xMessageTtl = false;

	/**
	 * Package-private, so concrete publishers have to live in this package; it only stores
	 * collaborators and opens nothing.
	 */
	JobPublisher(ConnectionFactory rabbitMQConnectionFactory,
				 CustomRabbitMQProperties customRabbitMQProperties,
				 JwtSecurityProperties jwtSecurityProperties,
				 Environment environment,
				 ObjectMapper objectMapper,
				 RequestIdGenerator requestIdGenerator,
				 StatusService statusService) {
		this.rabbitMQConnectionFactory = rabbitMQConnectionFactory;
		this.customRabbitMQProperties = customRabbitMQProperties;
		this.environment = environment;
		this.jwtSecurityProperties = jwtSecurityProperties;
		this.objectMapper = objectMapper;
		this.requestIdGenerator = requestIdGenerator;
		this.statusService = statusService;
	}

	/**
	 * Errors are logged and swallowed, leaving sender null; notify() and data() then answer false
	 * without sending.
	 */
	public void initialize() {
		try {
			initializeInternally();
		} catch (Exception e) {
			logger.error(ExceptionTokenizer.stringifyStackTrace(e));
		}
	}

	/**
	 * Only assembles reactive pipelines: newConnection sits inside Mono.defer, so no connection is
	 * opened here but on first subscription. Any exception during assembly is wrapped in
	 * CustomQueueException.
	 */
	private void initializeInternally() throws CustomQueueException {
		try {
			Mono<Connection> connectionMono;
			// Shared mode takes both name and Mono from ReactorRabbitConfig and never fills the
			// connection field, so cleanup() releases this connection by name instead of closing
			// it.
			if (sharedConnection) {
				Tuple2<String, Mono<Connection>> connectionTuple = ReactorRabbitConfig.getSharedPublishConnection();
				connectionName = connectionTuple.getT1();
				connectionMono = connectionTuple.getT2();
			} else {
				// Opening is retried with exponential backoff starting at DEFAULT_TIMEOUT and
				// Long.MAX_VALUE attempts. A success is cached for Long.MAX_VALUE ms while errors
				// and empty results are not cached, so every later subscriber reuses the first
				// opened connection.
				connectionMono = Mono.defer(
						() -> Mono.fromCallable(() -> rabbitMQConnectionFactory.newConnection("sender-"))
				).retryWhen(
						RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)
				).cache(
						element -> Duration.ofMillis(Long.MAX_VALUE),
						throwable -> Duration.ZERO,
						() -> Duration.ZERO
				).doOnSuccess(connection::set);
			}
			// Send channels come from the same connection Mono; at most getChannelPool() of them
			// stay cached, and subscription runs on boundedElastic so blocking client calls stay
			// off the caller's thread.
			ChannelPool channelPool = ChannelPoolFactory.createChannelPool(
					connectionMono,
					new ChannelPoolOptions()
							.subscriptionScheduler(Schedulers.boundedElastic())
							.maxCacheSize(customRabbitMQProperties.getChannelPool())
			);
			// Send failures go to createSenderExceptionHandler(); redeclareQueue later borrows
			// pool channels and the close handler from these same options.
			this.sendOptions = new SendOptions()
					.exceptionHandler(createSenderExceptionHandler())
					.channelPool(channelPool);
			// Separate channel for declarations, built from the same connection Mono, retried and
			// cached the same way as the connection, and recorded in resourceChannel for
			// cleanup().
			Mono<Channel> resourceChannelMono = Mono.defer(
					() -> Mono.from(connectionMono)
			).map(
					this::createChannel
			).retryWhen(
					RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)
			).cache(
					element -> Duration.ofMillis(Long.MAX_VALUE),
					throwable -> Duration.ZERO,
					() -> Duration.ZERO
			).doOnSuccess(
					resourceChannel::set
			);
			// Assigned last, so any failure above leaves sender null.
			this.sender = createSender(connectionMono, resourceChannelMono);
		} catch (Exception e) {
			throw new CustomQueueException("Error while creating casual sender. ", e);
		}
	}

	/**
	 * Invoked by the container on shutdown; only logs failures so shutdown carries on.
	 */
	@PreDestroy
	public void clear() {
		try {
			cleanup();
		} catch (Exception e) {
			logger.error(ExceptionTokenizer.stringifyStackTrace(e));
		}
	}

	/**
	 * Order is private connection, Sender, disposables, resource channel, then the shared
	 * connection by name. The first two steps throw CustomQueueException on failure, which skips
	 * every later step.
	 */
	public void cleanup() throws CustomQueueException {
		if (!sharedConnection) {
			Connection connection = this.connection.get();
			if (connection != null) {
				try {
					connection.close();
					// Cleared only after a successful close, so a later call can try the close
					// again.
					this.connection.set(null);
				} catch (Exception e) {
					throw new CustomQueueException(e);
				}
			}
		}
		if (sender != null) {
			try {
				sender.close();
			} catch (Exception e) {
				throw new CustomQueueException("Error while closing casual sender. ", e);
			}
		}
		dispose(disposables);
		Channel channel = resourceChannel.get();
		if (channel != null) {
			closeChannel(channel);
			resourceChannel.set(null);
		}
		// Runs only when initialize() obtained a name for the shared connection.
		if (sharedConnection && StringUtils.isNotEmpty(connectionName)) {
			ReactorRabbitConfig.closeConnection(connectionName);
		}
	}

	@Override
	public String getVersion() {
		// Fixed tag joined into every address and application-path hash; changing it changes every
		// hashed name.
		return "v9";
	}

	@Override
	public String getDataName() {
		// Profiles are joined with "." here, unlike the other three names: profiles dev and eu
		// give "dev.eu.exchange.data", and with no active profile the result is ".exchange.data".
		return String.join(
				".",
				String.join(".", environment.getActiveProfiles()),
				"exchange",
				"data"
		);
	}

	@Override
	public String getNotifyName() {
		// Profiles are joined with "/": dev and eu give "dev/eu.exchange.notify", and notify()
		// turns the slash into a dot before hashing.
		return String.join(
				".",
				String.join("/", environment.getActiveProfiles()),
				"exchange",
				"notify"
		);
	}

	@Override
	public String getDataQueueName() {
		// Same "/" join, e.g. "dev/eu.queue.data".
		return String.join(
				".",
				String.join("/", environment.getActiveProfiles()),
				"queue",
				"data"
		);
	}

	@Override
	public String getNotifyQueueName() {
		// Same "/" join, e.g. "dev/eu.queue.notify".
		return String.join(
				".",
				String.join("/", environment.getActiveProfiles()),
				"queue",
				"notify"
		);
	}

	@Override
	public ExchangeSpecification stringify(ExchangeSpecification exchangeSpecification) {
		// Renames the specification in place to the 32-character lowercase MD5 hex of its
		// upper-cased name, so names differing only in case map to the same exchange.
		return exchangeSpecification.name(
				DigestUtils.md5DigestAsHex(exchangeSpecification.getName().toUpperCase().getBytes())
		);
	}

	@Override
	public QueueSpecification stringify(QueueSpecification queueSpecification) {
		// Same hashing for queues; these 32-hex names are what QUEUE_NAME_PATTERN finds in broker
		// errors.
		return queueSpecification.name(
				DigestUtils.md5DigestAsHex(queueSpecification.getName().toUpperCase().getBytes())
		);
	}

	//
	// Sample methods
	//

	protected long getSampleEventSendPeriod() {
		return sampleEventSendPeriod;
	}

	protected void setSampleEventSendPeriod(long sampleEventSendPeriod) {
		this.sampleEventSendPeriod = sampleEventSendPeriod;
	}

	protected boolean isSample() {
		return sample;
	}

	protected void setSample(boolean sample) {
		this.sample = sample;
	}

	/**
	 * Null until initialize() succeeds.
	 */
	protected Sender getSender() {
		return sender;
	}

	//
	// Properties
	//

	protected Integer expires() {
		// The default -1 keeps x-expires out of declared queues, since createQueueSpecification
		// adds it only for values above zero; overrides set a queue expiry.
		return -1;
	}

	protected Long messageTtlMillis() {
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, applied only when xMessageTtl is true.
		return 24L * 60L * 60L * 1000L; // One day as default
	}

	//
	// Delivery
	//

	protected <P> Mono<Boolean> notify(Flux<P> messagePayloadFlux,
									   ServiceInfo serviceInfo,
									   String exchange,
									   String routingKey,
									   String authToken) {
		// With no Sender the result is an immediate false, and the payload flux is never
		// subscribed.
		if (sender == null) {
			logger.error("Error in delivery: sender is not ready. ");
			return Mono.fromSupplier(() -> Boolean.FALSE);
		}
		// One request id per call, shared by every message in this flux.
		final String requestId = requestIdGenerator.generateRequestId();
		// A routing key containing "notify" uses the exchange name as it is. Otherwise the address
		// is an MD5 over the secret, version, notify name with "/" turned into "." and either
		// type.code (when the exchange contains "custom") or the exchange. With profiles dev and
		// eu and exchange orders, the hashed text is <secret>.v9.dev.eu.exchange.notify.orders.
		final String address = routingKey.contains("notify") ? exchange
				:
				DigestUtils.md5DigestAsHex(
						String.join(
								".",
								jwtSecurityProperties.getRefreshTokenSecret(),
								getVersion(),
								getNotifyName().replaceAll("/", "."),
								exchange.contains("custom") ?
										String.join(".", serviceInfo.getType(), serviceInfo.getCode())
										:
										exchange
						).getBytes()
				);
		// serviceInfo must not be null, because getCode() is always called. The profiles are joined
		// with "." as in the subscriber's binding; the secret and the routing key are kept as they are.
		final String applicationPath = DigestUtils.md5DigestAsHex(
				(String.join(".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), String.join(".", environment.getActiveProfiles()), routingKey, serviceInfo.getCode()))
						.getBytes());
		// A non-empty explicit token wins; otherwise the service token is read now, at call time,
		// not when the Mono is subscribed.
		final String authentication = StringUtils.isNotEmpty(authToken) ? authToken : statusService.getServiceJwToken();
		// Lazy per-payload mapping: each payload may replace the token and, through its own
		// ServiceInfo, both hashes; otherwise the call-level values above are used.
		Flux<OutboundMessage> outboundMessageFlux = messagePayloadFlux.map(
				messagePayload -> {
					try {
						String actualAuthentication = authentication;
						if (messagePayload instanceof AuthenticationAware authenticatedPayload) {
							String payloadAuthentication = authenticatedPayload.getAuthentication();
							if (StringUtils.isNotEmpty(payloadAuthentication)) {
								actualAuthentication = payloadAuthentication;
							}
						}
						String actualAddress = address;
						String actualApplicationPath = applicationPath;
						// A non-null per-payload ServiceInfo recomputes address and path with the
						// same formulas but its own type and code; a null one keeps the call-level
						// values.
						if (messagePayload instanceof ServiceInfoAware particularServiceInfoAware) {
							ServiceInfo particularServiceInfo = particularServiceInfoAware.serviceInfo();
							if (particularServiceInfo != null) {
								actualAddress = routingKey.contains("notify") ? exchange
										:
										DigestUtils.md5DigestAsHex(
												String.join(
														".",
														jwtSecurityProperties.getRefreshTokenSecret(),
														getVersion(),
														getNotifyName().replaceAll("/", "."),
														exchange.contains("custom") ?
																String.join(".", particularServiceInfo.getType(), particularServiceInfo.getCode())
																:
																exchange
												).getBytes()
										);
								actualApplicationPath = DigestUtils.md5DigestAsHex(
										(String.join(".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), String.join(".", environment.getActiveProfiles()), routingKey, particularServiceInfo.getCode()))
												.getBytes());
							}
						}
						// A payload that fails to convert is logged and becomes an empty-body
						// message, which the filter drops.
						return MessageFacade.createNotifyMessage(
								actualAddress,
								actualApplicationPath,
								messagePayload,
								objectMapper,
								actualAuthentication,
								requestId
						);
					} catch (Exception e) {										
						// do not kill the whole flow
						logger.error("Error in creating message. {}", ExceptionTokenizer.stringifyStackTrace(e));
						return new OutboundMessage("", "", new byte[0]);
					}
				}
		).filter(
				// do not send empty messages
				outboundMessage -> outboundMessage.getBody().length != 0
		);
		// MD5 hex always has 32 characters, so this branch runs only when the routing key contains
		// "notify" and the exchange is null or empty. The queue named applicationPath is declared
		// first, retried with backoff until it succeeds, and only then are the messages sent.
		if (StringUtils.isEmpty(address)) {
			return Mono.defer(
					() -> sender.declareQueue(createQueueSpecification(applicationPath))
			).retryWhen(
					RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)
			).doOnError(
					throwable -> logger.error("Error in declaring. {}", ExceptionTokenizer.stringifyStackTrace(throwable))
			).then(
					sender.send(outboundMessageFlux, sendOptions).thenReturn(Boolean.TRUE).onErrorReturn(Boolean.FALSE)
			);
		}
		// True once the whole flux is sent; a send error becomes false instead of an error signal,
		// and payloads dropped by the filter leave the result true.
		return sender.send(outboundMessageFlux, sendOptions).thenReturn(true).onErrorReturn(false);
	}

	protected <P> Mono<Boolean> data(Flux<P> messagePayloadFlux,
									 ServiceInfo serviceInfo,
									 String exchange,
									 String routingKey,
									 String authToken) {
		// Same guard as notify().
		if (sender == null) {
			logger.error("Error in delivery: sender is not ready. ");
			return Mono.fromSupplier(() -> Boolean.FALSE);
		}
		final String requestId = requestIdGenerator.generateRequestId();			
		// Mirrors notify() but checks for "data" and hashes getDataName() with no replacement,
		// e.g. <secret>.v9.dev.eu.exchange.data.orders for profiles dev and eu and exchange
		// orders.
		final String address = routingKey.contains("data") ? exchange
				:
				DigestUtils.md5DigestAsHex(
						String.join(
								".",
								jwtSecurityProperties.getRefreshTokenSecret(),
								getVersion(),
								getDataName(),
								exchange.contains("custom") ?
										String.join(".", serviceInfo.getType(), serviceInfo.getCode())
										:
										exchange
						).getBytes()
				);
		// Profiles are joined with "." and nothing is replaced, giving the same path as notify().
		final String applicationPath = DigestUtils.md5DigestAsHex(
				(String.join(".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), String.join(".", environment.getActiveProfiles()), routingKey, serviceInfo.getCode()))
						.getBytes());
		// Same token choice as notify(), resolved at call time.
		final String authentication = StringUtils.isNotEmpty(authToken) ? authToken : statusService.getServiceJwToken();
		Flux<OutboundMessage> outboundMessageFlux = messagePayloadFlux.map(
				messagePayload -> {
					try {
						String actualAuthentication = authentication;
						if (messagePayload instanceof AuthenticationAware authenticatedPayload) {
							String payloadAuthentication = authenticatedPayload.getAuthentication();
							if (StringUtils.isNotEmpty(payloadAuthentication)) {
								actualAuthentication = payloadAuthentication;
							}
						}
						String actualAddress = address;
						String actualApplicationPath = applicationPath;
						if (messagePayload instanceof ServiceInfoAware particularServiceInfoAware) {
							ServiceInfo particularServiceInfo = particularServiceInfoAware.serviceInfo();
							if (particularServiceInfo != null) {
								// Type and code are read once and used for both hashes.
								String type = particularServiceInfo.getType();
								String code = particularServiceInfo.getCode();
								actualAddress = routingKey.contains("data") ? exchange
										:
										DigestUtils.md5DigestAsHex(
												String.join(
														".",
														jwtSecurityProperties.getRefreshTokenSecret(),
														getVersion(),
														getDataName(),
														exchange.contains("custom") ?
																String.join(".", type, code)
																:
																exchange
												).getBytes()
										);
								actualApplicationPath = DigestUtils.md5DigestAsHex(
										(String.join(".", jwtSecurityProperties.getRefreshTokenSecret(), getVersion(), String.join(".", environment.getActiveProfiles()), routingKey, code))
												.getBytes());
							}
						}
						// Builds a content message instead of a notify message; a failure here
						// ends in the catch below, and its empty body is filtered out.
						return MessageFacade.createContentMessage(
								actualAddress,
								actualApplicationPath,
								messagePayload,
								objectMapper,
								actualAuthentication,
								requestId
						);
					} catch (Exception e) {										
						// do not kill the whole flow
						logger.error("Error in creating message. {}", ExceptionTokenizer.stringifyStackTrace(e));
						return new OutboundMessage("", "", new byte[0]);
					}
				}
		).filter(
				// do not send empty messages
				outboundMessage -> outboundMessage.getBody().length != 0
		);
		// Same declare-then-send branch as notify(), reached only with a routing key containing
		// "data" and an empty or null exchange.
		if (StringUtils.isEmpty(address)) {
			return Mono.defer(
					() -> sender.declareQueue(createQueueSpecification(applicationPath))
			).retryWhen(
					RetrySpec.backoff(Long.MAX_VALUE, DEFAULT_TIMEOUT)
			).then(
					sender.send(outboundMessageFlux, sendOptions).thenReturn(Boolean.TRUE).onErrorReturn(Boolean.FALSE)
			);
		}
		// Logs at trace on success; the Boolean follows the same rules as in notify().
		return sender.send(outboundMessageFlux, sendOptions)
                .doOnSuccess(unused -> logger.trace("Success delivery."))
				.thenReturn(true).onErrorReturn(false);
	}

	//
	// Helper methods
	//

	private Sender createSender(Mono<Connection> connectionMono, Mono<Channel> channelMono) {
		// Declarations go through the cached resource channel, and resource work and connection
		// subscription run on boundedElastic so blocking client calls stay off the caller's
		// thread.
		SenderOptions senderOptions = new SenderOptions()
				.resourceManagementChannelMono(channelMono)
				.resourceManagementScheduler(Schedulers.boundedElastic())
				.connectionSubscriptionScheduler(Schedulers.boundedElastic())
				.connectionMono(connectionMono);
		return RabbitFlux.createSender(senderOptions);
	}

	private QueueSpecification createQueueSpecification(String queueName) {
		// Durable, exclusive, auto-delete and passive flags come from QueueProperties for the
		// current queueType, which subclasses set.
		QueueProperties queueProperties = QueueProperties.independentQueryDetails(queueType);
		QueueSpecification queueSpecification = QueueSpecification.queue(queueName)
				.autoDelete(queueProperties.autoDelete())
				.durable(queueProperties.durable())
				.exclusive(queueProperties.exclusive())
				.passive(queueProperties.passive());
		// With the defaults (expires() -1, xMessageTtl false) the queue is declared with an empty
		// argument map.
		Map<String, Object> arguments = new HashMap<>();
		// set expires if needed
		Integer expires = expires();
        // Unboxed here, so an override of expires() must not return null.
        if (expires > 0) {
			arguments.put("x-expires", expires);
		}
		// set message time to live if needed
		if (xMessageTtl) {
			arguments.put("x-message-ttl", messageTtlMillis());
		}
		queueSpecification.arguments(arguments);
		return queueSpecification;
	}

	@Override
	public ShutdownListener createChannelShutdownListener() {
        // Only a shutdown whose message mentions x-message-ttl and also holds a 32-hex name leads
        // to a delete and redeclare of that queue; any other shutdown is ignored.
        return cause -> {
            // first, check if we managed to get an error
            if (validCause(cause)) {
                // second, check if the error contains a destination which needs to be redeclared
                Matcher m = QUEUE_NAME_PATTERN.matcher(cause.getMessage());
                // find() takes the first 32-hex run, so a message holding several such names acts
                // on the first one only.
                if (m.find()) {
                    // third, extract a name
                    String queueName = m.group(0);
                    redeclareQueue(queueName);
                }
            }
        };
    }

    private boolean validCause(ShutdownSignalException cause) {
        return cause != null &&
                cause.getMessage() != null &&
                cause.getMessage().contains("x-message-ttl");
    }

    /**
     * Borrows a pool channel through sendOptions. Deleting drops the queue together with its
     * messages; a failed delete is logged and ends the chain before redeclaration. The queue is
     * then declared again with the current createQueueSpecification arguments, so its
     * x-message-ttl follows xMessageTtl and messageTtlMillis(). The chain runs detached through
     * subscribe().
     */
    private void redeclareQueue(String queueName) {
        // start redeclaration when channel is ready
        sendOptions.getChannelMono()
                .map(channel -> {
                    try {
                        channel.queueDelete(queueName);
                        logger.info("Queue {} successfully deleted", queueName);
                        return Tuples.of(channel, true);
                    } catch (IOException e) {
                        logger.error("Error while deleting queue: {}", queueName);
                        return Tuples.of(channel, false);
                    }
                })
                .filter(Tuple2::getT2)
                .map(resultDeletionTuple2 -> {
                    // No hashing here: the name taken from the broker message is already the
                    // hashed one.
                    QueueSpecification queueSpecification = createQueueSpecification(queueName);
                    try {
                        logger.info("Re-declaration of queue {} started", queueName);
                        resultDeletionTuple2.getT1().queueDeclare(queueSpecification.getName(), // queue
                                queueSpecification.isDurable(), // durable
                                queueSpecification.isExclusive(), // exclusive
                                queueSpecification.isAutoDelete(), // autoDelete
                                queueSpecification.getArguments() // arguments
                        );
                        // A failed declaration also returns the name, so "finished" is logged
                        // either way. The channel goes back to the pool in both cases.
                        return queueName;
                    } catch (IOException e) {
                        logger.error("Error while re-declaration queue: {}", queueName);
                        return queueName;
                    } finally {
                        sendOptions.getChannelCloseHandler().accept(SignalType.ON_COMPLETE, resultDeletionTuple2.getT1());
                    }
                })
                .doOnError(logger::error)
                .doOnSuccess(queue -> logger.info("Re-declaration of queue {} finished", queue))
                .subscribe();
    }
}
