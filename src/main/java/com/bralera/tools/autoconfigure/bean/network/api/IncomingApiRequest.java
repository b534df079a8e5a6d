/*
 * Request contract whose validate() accepts every request unless an implementation overrides it.
 */
package com.bralera.tools.autoconfigure.bean.network.api;

public interface IncomingApiRequest {
    default boolean validate() {
        return true;
    }
}
