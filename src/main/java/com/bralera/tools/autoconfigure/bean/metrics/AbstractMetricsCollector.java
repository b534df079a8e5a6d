/*
 * Keeps named long counters in a concurrent map and writes them to the log on demand. Subclasses
 * supply the counter names through values(). init() seeds each name with zero. increment and
 * decrement change a counter atomically and create it on first use. log() prints only the names
 * from values(), so counters created solely through increment or decrement are kept but never
 * printed.
 */
package com.bralera.tools.autoconfigure.bean.metrics;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractMetricsCollector {

    private static final Logger logger = LogManager.getLogger(AbstractMetricsCollector.class);
    /**
     * Entries are added or replaced but never removed, so once a name is present, get on it always
     * returns a counter.
     */
    private final Map<String, AtomicLong> metricsHolder = new ConcurrentHashMap<>();

    protected abstract String[] values();

    /**
     * Uses put, so calling this again replaces every listed counter with a fresh zero and resets
     * it.
     */
    public void init() {
        try {
            for (String metrics : values()) {
                metricsHolder.put(metrics, new AtomicLong(0));
            }
        } catch (Exception e) {
            logger.error("Error in preparing the metrics context. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
    }

    public void increment(String metrics) {
        increment(metrics, 1);
    }

    public void increment(String metrics, long delta) {
        try {
            // putIfAbsent keeps an existing counter, so concurrent first calls on one name share a
            // single AtomicLong. A null name makes the map throw, and the catch below logs it.
            metricsHolder.putIfAbsent(metrics, new AtomicLong(0));
            metricsHolder.get(metrics).addAndGet(delta);
        } catch (Exception e) {
            logger.error("Error in incrementing the metrics context. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
    }

    public void decrement(String metrics) {
        decrement(metrics, 1);
    }

    public void decrement(String metrics, long delta) {
        try {
            metricsHolder.putIfAbsent(metrics, new AtomicLong(0));
            // Adds the negated delta: after two calls to increment("x"), decrement("x", 5) leaves
            // -3.
            metricsHolder.get(metrics).addAndGet(-delta);
        } catch (Exception e) {
            logger.error("Error in decrementing the metrics context. {}", ExceptionTokenizer.stringifyStackTrace(e));
        }
    }

    public void log() {
        LocalDateTime logDatetime = LocalDateTime.now();
        logger.info("=== Custom metrics, log time: {} ======", logDatetime);
        for (String metrics : values()) {
            // A listed name with no counter, for example when init() was never called, prints as
            // null.
            logger.info("{} : {}.", metrics, metricsHolder.get(metrics));
        }
        logger.info("============================= {} ======", logDatetime);
    }

}
