/*
 * Gives each handler subclass its own bounded elastic scheduler, named after that subclass, which
 * scheduler() returns.
 */
package com.bralera.tools.autoconfigure.bean.network.api;

import reactor.core.scheduler.Scheduler;

public abstract class AbstractRequestHandler implements ApiRequestHandler {

    protected Scheduler scheduler = defaultScheduler(getClass().getSimpleName());

    @Override
    public Scheduler scheduler() {
        return scheduler;
    }
}
