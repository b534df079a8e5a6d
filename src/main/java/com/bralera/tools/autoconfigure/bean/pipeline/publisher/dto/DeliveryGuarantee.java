package com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto;

/**
 * Delivery guarantee selected for a publisher.
 */
public enum DeliveryGuarantee {

    /**
     * The only guarantee allowed without publisher confirms; the builder defaults to it.
     */
    AT_MOST_ONCE,

    /**
     * Requires publisher confirms, see {@link PublisherSettings}.
     */
    AT_LEAST_ONCE,
    ;
}
