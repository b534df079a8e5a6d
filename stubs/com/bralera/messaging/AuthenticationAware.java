// Stand-in for the maker's messaging library (com.bralera.messaging): only the members this library calls.
package com.bralera.messaging;

/**
 * A payload that carries its own token, sent instead of the publisher's.
 */
public interface AuthenticationAware {

    String getAuthentication();
}
