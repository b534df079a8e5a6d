/*
 * Exercises two helpers: an item stream that hands out at most batchSizeLimit items per fetch, and
 * a debouncer whose execute runs once per burst of updates after its timeout.
 */
package com.bralera.tools.autoconfigure.helper;

import static org.assertj.core.api.Assertions.assertThat;

import com.bralera.tools.autoconfigure.bean.common.JobDebouncer;
import com.bralera.tools.autoconfigure.bean.stream.AbstractDataStreamService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DataStreamAndDebouncerTest {

    /**
     * A limit of 3 makes the five added names span two fetches.
     */
    static class NameStream extends AbstractDataStreamService<String> {
        @Override
        public int batchSizeLimit() {
            return 3;
        }
    }

    @Test
    void dataStreamReturnsBatchesAndUniqueItems() {
        NameStream stream = new NameStream();
        for (String name : new String[] {"a", "a", "b", "c", "d"}) {
            stream.addItem(name);
        }
        // The first fetch takes a, a, b and drops the duplicate; c and d stay queued.
        assertThat(stream.fetchUniqueItems(String.class)).containsExactlyInAnyOrder("a", "b");
        assertThat(stream.fetchItems(String.class)).containsExactly("c", "d");
        // Fetched items are removed, so the stream is now empty.
        assertThat(stream.fetchItems(String.class)).isEmpty();
    }

    @Test
    void debouncerRunsOnceForManyUpdates() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        JobDebouncer debouncer = new JobDebouncer() {
            @Override
            protected Long timeout() {
                return 50L;
            }

            @Override
            protected void execute() {
                runs.incrementAndGet();
            }
        };
        for (int i = 0; i < 5; i++) {
            debouncer.update();
        }
        debouncer.consume();
        // Consumed right after the updates, inside the 50 ms timeout, nothing runs.
        assertThat(runs).hasValue(0);
        Thread.sleep(120);
        debouncer.consume();
        // After 120 ms the first consume runs execute once for all five updates, and the second
        // finds nothing pending.
        debouncer.consume();
        assertThat(runs).hasValue(1);
    }
}
