/*
 * Concrete JobProcessor, marked @Deprecated, with no members beyond a constructor that forwards
 * the environment, status service, publisher and subscriber to the base class, so everything it
 * does comes from JobProcessor and JobMessagingService.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.processor;

import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.JobPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.subscriber.JobSubscriber;

import org.springframework.core.env.Environment;

/**
 * @deprecated Legacy placeholder processor.
 */
@Deprecated
public class NoopProcessor extends JobProcessor {

    public NoopProcessor(Environment environment,
                         StatusService statusService,
                         JobPublisher jobPublisher,
                         JobSubscriber jobSubscriber) {
        super(environment, statusService, jobPublisher, jobSubscriber);
    }
}
