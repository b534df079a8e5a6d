package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.wrapper;

/**
 * The continuation-order policy of a concurrent consumer pipeline
 * (see {@link ImmediateRabbitSubscribe#concurrency()}), trading throughput against ordering:
 *
 * <ul>
 *   <li>{@link #NONE} — deliveries interleave freely, settlements complete in completion order:
 *       maximum throughput, suitable for independent events.</li>
 *   <li>{@link #DELIVERY} — deliveries are handled concurrently (bounded fan-out) but SETTLED
 *       strictly in delivery order. A slow delivery holds back the settlement of later ones but
 *       does not serialize their handling.</li>
 *   <li>{@link #BY_KEY} — deliveries are sequential only per ordering key (see
 *       {@link ImmediateRabbitSubscribe#orderingKey(DeliveryContext)}), concurrent across
 *       keys. Suits per-entity pipelines.</li>
 * </ul>
 */
public enum ProcessingOrder {

    /**
     * Default in both patterns. At concurrency 1, every policy behaves alike.
     */
    NONE,
    /**
     * A slow delivery delays settlement of later ones.
     */
    DELIVERY,
    /**
     * Keys share lanes by hash, so distinct keys can also serialize.
     */
    BY_KEY

}
