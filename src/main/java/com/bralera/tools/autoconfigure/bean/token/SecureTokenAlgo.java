/*
 * Algorithm identifiers returned by each SecureTokenGenerator's secureTokenAlgo.
 */
package com.bralera.tools.autoconfigure.bean.token;

public enum SecureTokenAlgo {

    FLUSSONIC_TOKEN,
    WOWZA_TOKEN;

}
