package com.bralera.tools.autoconfigure.bean.pipeline;

/**
 * UNKNOWN is handled like SEQUENTIAL by the subscriber, one delivery at a time.
 */
public enum ReactiveMode {
    PARALLEL, // Parallel async processing, used flatMap with concurrency.
    SEQUENTIAL, // Concat with order guarantee, used concatMap
    PARALLEL_ORDERED, // Parallel with order, used flatMapSequential with concurrency.
    BATCH_PARALLEL, // Bulk then parallel.
    BATCH_SEQUENTIAL, // Bulk then sequential.
    BATCH_PARALLEL_ORDERED, // Bulk then order.
    UNKNOWN,
}
