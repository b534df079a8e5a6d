/*
 * Maps the drain-session lifecycle callbacks of one publication stream onto PipelineRuntimeMonitor
 * states, keyed by a publisher endpoint built from the resolved exchange and routing key. Both
 * start and recovery report running, a stuck drain reports degraded, and a dead drain is reported
 * separately from a normal stop. Emit rejections, unresolved confirms and replays keep the
 * interface's no-op defaults.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.AddressResolver;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineEndpoint;
import com.bralera.tools.autoconfigure.bean.pipeline.observability.PipelineRuntimeMonitor;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationAddress;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

/**
 * {@link PublishBufferObserver} that reports one publication stream's drain-session lifecycle to the
 * {@link PipelineRuntimeMonitor}.
 */
public class PublishMonitorObserver implements PublishBufferObserver {

    private final AddressResolver addressResolver;

    private final PipelineRuntimeMonitor runtimeMonitor;

    public PublishMonitorObserver(AddressResolver addressResolver, PipelineRuntimeMonitor runtimeMonitor) {
        this.addressResolver = addressResolver;
        this.runtimeMonitor = runtimeMonitor;
    }

    @Override
    public void onStarted(PublicationSpec spec) {
        runtimeMonitor.running(endpoint(spec));
    }

    @Override
    public void onDrainRetry(PublicationSpec spec, Throwable cause, long attempt) {
        runtimeMonitor.retrying(endpoint(spec), cause, attempt);
    }

    @Override
    public void onDrainStuck(PublicationSpec spec, Throwable cause, long attempt) {
        // The attempt number is dropped here; degraded receives only the endpoint and the cause.
        runtimeMonitor.degraded(endpoint(spec), cause);
    }

    @Override
    public void onDrainRecovered(PublicationSpec spec) {
        // A recovered drain returns to the same running state reported on start.
        runtimeMonitor.running(endpoint(spec));
    }

    @Override
    public void onDrainDead(PublicationSpec spec, Throwable cause) {
        // A dead drain is reported as a permanent stop together with its cause, unlike the plain
        // stop in onStopped.
        runtimeMonitor.stoppedPermanently(endpoint(spec), cause);
    }

    @Override
    public void onStopped(PublicationSpec spec) {
        runtimeMonitor.stopped(endpoint(spec));
    }

    private PipelineEndpoint endpoint(PublicationSpec spec) {
        // Built fresh on each callback from the spec, so the endpoint follows whatever address the
        // resolver returns at that moment.
        PublicationAddress address = addressResolver.resolve(spec);
        return PipelineEndpoint.publisher(address.exchange(), address.routingKey());
    }

}
