/*
 * Queue overflow behaviours, each carrying the string a broker expects for the x-overflow queue
 * argument.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.enums;

public enum OverflowMode {
    /**
     * Drop or dead-letter the oldest messages.
     */
    DROP_HEAD("drop-head"),

    /**
     * Refuse new messages.
     */
    REJECT_PUBLISH("reject-publish"),

    /**
     * Refuse new messages and dead-letter them.
     */
    REJECT_PUBLISH_DLX("reject-publish-dlx");

    /**
     * Kept apart from name() since the wire form is lower case with hyphens.
     */
    private final String value;

    OverflowMode(String value) {
        this.value = value;
    }

    /**
     * The x-overflow value, e.g. REJECT_PUBLISH gives "reject-publish".
     */
    public String value() {
        return value;
    }
}
