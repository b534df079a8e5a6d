/*
 * Supplies the naming that JobMessagingAware builds on: a fixed version "v9", exchange and queue
 * names made from the active Spring profiles, and a stringify that replaces a spec's name with the
 * MD5 hex of that name. Because the hash is deterministic, services with the same profiles, secret
 * and version arrive at the same broker names. The channel shutdown listener does nothing.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import com.rabbitmq.client.ShutdownListener;
import com.bralera.tools.autoconfigure.bean.StatusService;

import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;

import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;

@Deprecated
public class JobMessagingService implements JobMessagingAware {

    private final Environment environment;
    private final StatusService statusService;

    public JobMessagingService(Environment environment, StatusService statusService) {
        this.environment = environment;
        this.statusService = statusService;
    }

    @Override
    public String getVersion() {
        return "v9";
    }

    @Override
    public String getDataName() {
        // The active profiles are dotted together and then followed by "exchange.data": profiles
        // dev and eu give "dev.eu.exchange.data". With no active profile the first segment is
        // empty, giving ".exchange.data". The other three getters follow the same pattern.
        return String.join(".", String.join(".", environment.getActiveProfiles()), "exchange", "data");
    }

    @Override
    public String getNotifyName() {
        return String.join(".", String.join(".", environment.getActiveProfiles()), "exchange", "notify");
    }

    @Override
    public String getDataQueueName() {
        return String.join(".", String.join(".", environment.getActiveProfiles()), "queue", "data");
    }

    @Override
    public String getNotifyQueueName() {
        return String.join(".", String.join(".", environment.getActiveProfiles()), "queue", "notify");
    }

    @Override
    public ExchangeSpecification stringify(ExchangeSpecification exchangeSpecification) {
        // Sets the spec's name to the 32-character lowercase MD5 hex of its current name and
        // returns that same spec, so names of any length end up the same size on the broker.
        return exchangeSpecification.name(DigestUtils.md5DigestAsHex(exchangeSpecification.getName().getBytes()));
    }

    @Override
    public QueueSpecification stringify(QueueSpecification queueSpecification) {
        return queueSpecification.name(DigestUtils.md5DigestAsHex(queueSpecification.getName().getBytes()));
    }

    @Override
    public ShutdownListener createChannelShutdownListener() {
        // Does nothing, so channel shutdowns are neither logged nor acted on.
        return (cause) -> {
        };
    }
}
