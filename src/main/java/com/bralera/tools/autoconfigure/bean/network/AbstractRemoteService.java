/*
 * Holds the exchange strategies, scheduler and WebClient that a RemoteService exposes. They are
 * filled at construction by the default helper methods it inherits and are returned unchanged by
 * the three accessors. The fields are protected and non-final, so subclasses can replace them.
 */
package com.bralera.tools.autoconfigure.bean.network;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.scheduler.Scheduler;

public abstract class AbstractRemoteService implements RemoteService {

    private static final Logger logger = LogManager.getLogger(AbstractRemoteService.class);

    protected ExchangeStrategies exchangeStrategies = defaultExchangeStrategies();
    /**
     * getClass() gives the runtime subclass, so each concrete service gets a scheduler named after
     * its own simple class name.
     */
    protected Scheduler scheduler = defaultScheduler(this.getClass().getSimpleName());
    /**
     * Field initializers run in declaration order, before any subclass constructor body.
     */
    protected WebClient webClient = createWebClient(false);

    @Override
    public ExchangeStrategies exchangeStrategies() {
        return exchangeStrategies;
    }

    @Override
    public Scheduler scheduler() {
        return scheduler;
    }

    @Override
    public WebClient webClient() {
        return webClient;
    }
}
