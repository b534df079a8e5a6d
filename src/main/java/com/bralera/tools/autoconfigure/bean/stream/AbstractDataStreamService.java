/*
 * Buffers items in memory as bytes serialized by a Jackson mapper and returns them in deserialized
 * batches. addItem serializes and enqueues each item. fetchItems and fetchUniqueItems both drain
 * the same queue through addItems, which stops at the batch size limit, at the timeout, or when
 * the queue is empty. Subclasses may override batchSizeLimit and batchTimeout to change those
 * bounds.
 */
package com.bralera.tools.autoconfigure.bean.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bralera.tools.autoconfigure.bean.common.CustomObjectMapper;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In-memory stream of serialized items.
 * <p>
 * addItem(T) -> serialize T and put it in the queue
 * fetchItems/fetchUniqueItems -> read a batch limited by size and time
 */
public abstract class AbstractDataStreamService<T> implements DataStreamService<T> {

    private static final Logger logger = LogManager.getLogger(AbstractDataStreamService.class);

    /**
     * Defaults used by batchSizeLimit and batchTimeout: at most 10000 items or 1000 ms per fetch.
     */
    protected final Integer DEFAULT_BATCH_SIZE_LIMIT = 10000;
    protected final Duration DEFAULT_BATCH_TIMEOUT = Duration.ofMillis(1000);

    /**
     * Thread-safe FIFO of serialized items; because items are stored as bytes, changes made to an
     * object after it was added do not reach the queue.
     */
    private final Queue<byte []> queue = new LinkedBlockingQueue<>();
    private final ObjectMapper objectMapper = new CustomObjectMapper();

    //For stats
    private final AtomicLong addCount = new AtomicLong(0);
    private final AtomicLong fetchCount = new AtomicLong(0);


    @Override
    public int batchSizeLimit() {
        return DEFAULT_BATCH_SIZE_LIMIT;
    }

    @Override
    public long batchTimeout() {
        return DEFAULT_BATCH_TIMEOUT.toMillis();
    }

    @Override
    public void log() {
        logger.info("{}: {}", this.getClass().getSimpleName(), this);
    }

    @Override
    public void addItem(T t) {
        try {

            queue.add(objectMapper.writeValueAsBytes(t));
            addCount.incrementAndGet();

        } catch (Exception e) {
            logger.error("Error in adding {}. {}", t, ExceptionTokenizer.stringifyStackTrace(e, 3));
        }
    }

    @Override
    public Set<T> fetchUniqueItems(Class<T> clazz) {
        final Set<T> uniqueItems = new HashSet<>();
        addItems(clazz, uniqueItems);
        return uniqueItems;
    }

    @Override
    public List<T> fetchItems(Class<T> clazz) {

        final List<T> items = new LinkedList<>();
        addItems(clazz, items);
        return items;
    }

    @Override
    public String toString() {
        return "{" +
                "batchSizeLimit=" + batchSizeLimit() +
                ", batchTimeout=" + batchTimeout() +
                ", queueSize=" + queue.size() +
                ", addCount=" + addCount +
                ", fetchCount=" + fetchCount +
                '}';
    }


    /**
     * Example: with the defaults and 25000 queued items, one call returns at most 10000 and leaves
     * 15000 for later calls.
     */
    private void addItems(Class<T> clazz, Collection<T> items) {

        final long startTime = System.currentTimeMillis();
        int currentBatchSize = 0;
        boolean expired = false;

        while (currentBatchSize < batchSizeLimit() && !expired) {
            try {

                if (queue.isEmpty()) {
                    expired = true;
                    continue;
                }

                byte[] bytes = queue.poll();

                // poll returns null if another fetch drained the queue after the isEmpty check;
                // that and empty arrays are skipped without counting.
                if (bytes == null || bytes.length == 0) {
                    continue;
                }

                T t = objectMapper.readValue(bytes, clazz);
                if (t != null) {
                    items.add(t);
                    currentBatchSize++;
                    fetchCount.incrementAndGet();
                }
            } catch (Exception e) {
                // The failing item has already been polled, so after logging it is gone from the
                // queue.
                logger.error("Error in reading the data items. {}", ExceptionTokenizer.stringifyStackTrace(e, 3));
            }

            // The timeout is checked after each item against the start time, so one slow item can
            // push the batch slightly past it.
            expired = expired(startTime);
        }
    }

    private boolean expired(long startTime) {
        final long endTime = System.currentTimeMillis();
        return ((endTime - startTime) > batchTimeout());
    }
}
