/*
 * Token injection choices; SecureTokenGenerator.getOrDefault maps null to QUERY.
 */
package com.bralera.tools.autoconfigure.bean.token;

public enum TokenInjectionType {

    QUERY,
    PATH;
}
