/*
 * Declares emitting a payload under a publication spec as a Mono, and exposing the RabbitPublisher
 * it returns.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.wrapper;

import com.bralera.tools.autoconfigure.bean.pipeline.publisher.RabbitPublisher;
import com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto.PublicationSpec;

import reactor.core.publisher.Mono;

public interface BufferedPublisher {

    Mono<Void> emit(final PublicationSpec spec, final Object payload);

    RabbitPublisher publisher();
}
