/*
 * Abstract base, marked @Deprecated, that pairs a JobPublisher with a JobSubscriber on top of
 * JobMessagingService. The constructor passes the environment and status service up to the
 * superclass and keeps the other two as final fields. Subclasses reach those fields only through
 * the two getters. It adds no messaging behaviour of its own, so anything it does comes from
 * JobMessagingService.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.processor;

import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.pipeline.JobMessagingService;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.JobPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.JobSubscriber;

import org.springframework.core.env.Environment;

/**
 * @deprecated Legacy processor base.
 */
@Deprecated
public abstract class JobProcessor extends JobMessagingService {

    private final JobPublisher jobPublisher;

    private final JobSubscriber jobSubscriber;

    public JobProcessor(Environment environment,
                        StatusService statusService,
                        JobPublisher jobPublisher,
                        JobSubscriber jobSubscriber) {
        super(environment, statusService);
        this.jobPublisher = jobPublisher;
        this.jobSubscriber = jobSubscriber;
    }

    public JobPublisher getJobPublisher() {
        return jobPublisher;
    }

    public JobSubscriber getJobSubscriber() {
        return jobSubscriber;
    }
}
