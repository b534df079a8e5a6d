// Stand-in for the maker's messaging library (com.bralera.messaging): only the members this library calls.
package com.bralera.messaging;

/**
 * A failure to set up, use or close a queue resource.
 */
public class CustomQueueException extends Exception {

    public CustomQueueException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomQueueException(Throwable cause) {
        super(cause);
    }
}
