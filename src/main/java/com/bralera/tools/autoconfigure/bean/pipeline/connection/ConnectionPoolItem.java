/*
 * One pool entry: a name, a shared connection Mono, an optional channel Mono, and a count of
 * clients currently using the entry. The counter has no synchronization of its own; ConnectionPool
 * changes it only while holding its lock.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.connection;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.Objects;

import reactor.core.publisher.Mono;

@Deprecated
public class ConnectionPoolItem {

    private final String connectionName;

    /**
     * Maximum number of clients per entry. It is unboxed in isFree(), so it must be non-null.
     */
    private Integer channelsPerConnection;
    private Mono<Connection> connectionMono;
    /**
     * Null when the pool was initialized without a default channel.
     */
    private Mono<Channel> channelMono;

    /**
     * Incremented by addClient() and decremented by releaseClient(). For example, with a limit of
     * 2, the entry is free at counts 0 and 1 and full at 2.
     */
    private int counter = 0;

    public ConnectionPoolItem(String connectionName,
                              Mono<Connection> connectionMono,
                              Mono<Channel> channelMono,
                              Integer channelsPerConnection) {
        this.connectionName = connectionName;
        this.connectionMono = connectionMono;
        this.channelMono = channelMono;
        this.channelsPerConnection = channelsPerConnection;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public Mono<Connection> getConnectionMono() {
        return connectionMono;
    }

    public Mono<Channel> getChannelMono() {
        return channelMono;
    }

    public boolean isFree() {
        return this.counter < this.channelsPerConnection;
    }

    public void addClient() {
        this.counter++;
    }

    public void releaseClient() {
        this.counter--;
    }

    /**
     * Equality and hashing use only the name, so two entries with the same name count as equal
     * whatever their state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionPoolItem that = (ConnectionPoolItem) o;
        return Objects.equals(connectionName, that.connectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionName);
    }

    @Override
    public String toString() {
        return "Item{name='" + connectionName + "'}";
    }
}
