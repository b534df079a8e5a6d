package com.bralera.tools.autoconfigure.bean.common;

/**
 * Interface for objects that have prefix client ID and unique ID.
 * Use it to generate simple UUID for the object
 */
public interface IdentifierAware {

    /**
     * Returns current client identifier
     * @return Client prefix ID
     */
    String prefix();

    /**
     * Generates UUID of the object based on prefix and unique ID
     * @param uid - unique ID of the object
     * @return - UUID of the object
     */
    default String uuid(String uid) {
        // Plain concatenation with no separator, e.g. prefix "ab" and uid "12" give "ab12".
        return this.prefix() + uid;
    }
}
