package com.bralera.tools.autoconfigure.bean.common;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for job debouncer
 */
public abstract class JobDebouncer {

    /**
     * Log4J2 logger for the class
     */
    private static final Logger logger = LogManager.getLogger(JobDebouncer.class);

    /**
     * Timestamp of last update of the event
     */
    private final AtomicLong lastEventTimestamp = new AtomicLong(0);

    /**
     * Checks if there were no updates for the timeout and if yes - runs job
     */
    public void consume() {
        var lastEventTimestampValue = this.lastEventTimestamp.get();
        var currentTimestamp = System.currentTimeMillis();
        // Zero means no pending update. The job runs only once the last update is more than
        // timeout() ms old. For example, with the default 5 000, an update at 1 000 followed by a
        // consume at 6 001 runs it.
        if (0 != lastEventTimestampValue && currentTimestamp - lastEventTimestampValue > timeout()) {
            // Cleared before execute() so later consume calls do nothing until the next update. An
            // update made during execute() re-arms the job.
            lastEventTimestamp.set(0L);
            execute();
        }
    }

    /**
     * Sets last timestamp update
     */
    public void update() {
        lastEventTimestamp.set(System.currentTimeMillis());
    }

    /**
     * Timeout of the user's event
     * @return - timeout value
     */
    protected Long timeout() {
        // 5 secs by default
        return 5000L;
    }

    /**
     * Executes user's job
     */
    protected void execute() {
        logger.trace("Executed");
    }
}
