/*
 * Holds a fixed number of lazily opened RabbitMQ connections. Each one is wrapped in a
 * ConnectionPoolItem that counts clients against a per-connection limit. initialize() must run
 * before fetchConnection(). fetchConnection() scans the entries round-robin from a cursor under a
 * lock and hands out the first entry with spare capacity, together with its name.
 * closeConnection() takes that name to return the slot. Connection and optional default-channel
 * creation run on a dedicated bounded-elastic scheduler, retry with backoff and are cached once
 * they succeed.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.connection;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.bralera.messaging.CustomQueueException;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.bean.pipeline.JobMessagingAware;
import com.bralera.tools.autoconfigure.property.bus.CustomRabbitMQProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;
import reactor.util.retry.Retry;
import reactor.util.retry.RetrySpec;

@Deprecated
public class ConnectionPool {
    private static final Logger logger = LogManager.getLogger(ConnectionPool.class);

    /**
     * Used twice: as the base of each entry's name (prefix "p" gives "p0", "p1", ...), and
     * unchanged as the client-provided name of every broker connection.
     */
    private String prefix;
    private final Scheduler scheduler;
    /**
     * The name-keyed map serves closeConnection(). The list below serves index-based round-robin
     * in fetchConnection(). initialize() fills both with the same items.
     */
    private final Map<String, ConnectionPoolItem> connections = new HashMap<>();
    private final List<ConnectionPoolItem> connectionPoolItems = new ArrayList<>();
    private final ConnectionFactory rabbitMQConnectionFactory;
    private final CustomRabbitMQProperties customRabbitMQProperties;

    /**
     * Index of the entry that the next fetchConnection() scan tries first.
     */
    private int currentConnectionNo = 0;
    /**
     * Guards the cursor and the items' client counters during fetch and release.
     */
    private final ReentrantLock reentrantLock = new ReentrantLock();

    public ConnectionPool(String prefix,
                          ConnectionFactory rabbitMQConnectionFactory,
                          CustomRabbitMQProperties customRabbitMQProperties) {
        this.prefix = prefix;
        this.rabbitMQConnectionFactory = rabbitMQConnectionFactory;
        this.customRabbitMQProperties = customRabbitMQProperties;

        // Called after the properties field is assigned, because scheduler() reads the thread-pool
        // size from it.
        this.scheduler = scheduler();
    }

    public void initialize(boolean hasDefaultChannel) {
        for (int i = 0; i < customRabbitMQProperties.getConnectionPoolSize().intValue(); i++) {
            // Each entry gets its own Mono, so each opens a separate connection, and only when
            // that Mono is first subscribed.
            Mono<Connection> connectionMono = connectionMono(rabbitMQConnectionFactory, prefix);
            String connectionName = prefix + i;
            Mono<Channel> channelMono = null;

            // The default channel is built on the entry's cached connection. Channel creation
            // retries with backoff. A created channel is cached indefinitely, while errors and
            // empty results are not cached. A failure that still reaches the end becomes an empty
            // Mono instead of an error.
            if (hasDefaultChannel) {
                channelMono = Mono.from(connectionMono)
                        .flatMap(connection -> Mono.fromCallable(connection::createChannel))
                        .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, JobMessagingAware.DEFAULT_TIMEOUT)
                                .doAfterRetryAsync(retryConnectionStrategy()))
                        .subscribeOn(scheduler)
                        .cache(element -> Duration.ofMillis(Long.MAX_VALUE), throwable -> Duration.ZERO, () -> Duration.ZERO)
                        .onErrorResume(throwable -> Mono.empty());
            }

            // channelMono stays null when no default channel was requested.
            ConnectionPoolItem connectionPoolItem = new ConnectionPoolItem(
                    connectionName, connectionMono, channelMono, customRabbitMQProperties.getChannelsPerConnection()
            );

            connections.put(connectionName, connectionPoolItem);
            connectionPoolItems.add(connectionPoolItem);

            logger.info("{} added to pool.", connectionName);
        }
    }

    public Tuple2<String, Mono<Connection>> fetchConnection() throws CustomQueueException {
        Tuple2<String, Mono<Connection>> selected = null;
        reentrantLock.lock();

        try {
            // The scan starts at the cursor and wraps, so every entry is checked once. With size 3
            // and the cursor at 2, the order is 2, 0, 1.
            for (int n = 0, poolSize = customRabbitMQProperties.getConnectionPoolSize(); n < poolSize; n++) {
                int i = (currentConnectionNo + n) % poolSize;
                ConnectionPoolItem connectionPoolItem = connectionPoolItems.get(i);

                if (connectionPoolItem.isFree()) {
                    connectionPoolItem.addClient();
                    String connectionName = connectionPoolItem.getConnectionName();
                    // The cursor moves only when a client is actually added, to the entry after
                    // the one handed out.
                    currentConnectionNo = i;
                    advanceCursor();

                    selected = Tuples.of(connectionName, connectionPoolItem.getConnectionMono());
                    break;
                }
            }
        } finally {
            reentrantLock.unlock();
        }

        // Thrown outside the lock when no entry has capacity.
        if (selected == null)
            throw new CustomQueueException("No free connections. Need to increase connection limits.", new RuntimeException());

        return selected;
    }

    /**
     * Wraps to 0 after the last index. With pool size 3, a cursor at 2 becomes 0, and a cursor at
     * 0 becomes 1.
     */
    private void advanceCursor() {
        if (currentConnectionNo >= customRabbitMQProperties.getConnectionPoolSize() - 1)
            currentConnectionNo = 0;
        else
            currentConnectionNo++;
    }

    /**
     * Names that are not in the pool are ignored. The counter decrement happens under the same
     * lock that fetchConnection() uses.
     */
    public void closeConnection(String connectionName) {
        ConnectionPoolItem item = connections.get(connectionName);
        if (item != null) {
            reentrantLock.lock();
            try {
                item.releaseClient();
            } finally {
                reentrantLock.unlock();
            }
        }
    }

    private Mono<Connection> connectionMono(ConnectionFactory rabbitMQConnectionFactory, String prefix) {
        // fromCallable defers newConnection until subscription. Failures retry with exponential
        // backoff starting at DEFAULT_TIMEOUT, for up to Long.MAX_VALUE attempts. A successful
        // connection is cached indefinitely and shared by every subscriber. An error or empty
        // result is not cached, so a later subscriber starts a new attempt.
        return Mono.fromCallable(() -> rabbitMQConnectionFactory.newConnection(prefix))
                .retryWhen(RetrySpec.backoff(Long.MAX_VALUE, JobMessagingAware.DEFAULT_TIMEOUT).doAfterRetryAsync(retryConnectionStrategy()))
                .subscribeOn(scheduler)
                .cache(element -> Duration.ofMillis(Long.MAX_VALUE), throwable -> Duration.ZERO, () -> Duration.ZERO);
    }

    /**
     * Thread cap comes from the thread-pool property. Queued tasks are capped at
     * Integer.MAX_VALUE. Idle threads are evicted after 60 seconds, and threads are daemon
     * threads.
     */
    private Scheduler scheduler() {
        return Schedulers.newBoundedElastic(
                customRabbitMQProperties.getThreadPool(),
                Integer.MAX_VALUE,
                "newSharedBounded-",
                60,
                true
        );
    }

    /**
     * Logs a retry only while the consecutive-retry count is at most RETRY_LOG_LIMIT, so a long
     * outage stops producing log lines. The empty Mono lets the retry go ahead without adding
     * delay.
     */
    private Function<Retry.RetrySignal, Mono<Void>> retryConnectionStrategy() {
        return retrySignal -> {
            if (retrySignal.totalRetriesInARow() <= JobMessagingAware.RETRY_LOG_LIMIT)
                logger.error(
                        "{}: error in connection handling. {}",
                        getClass().getSimpleName(),
                        retrySignal.failure() != null ? ExceptionTokenizer.stringifyStackTrace(retrySignal.failure()) : "No exception in retry signal."
                );

            return Mono.empty();
        };
    }
}
