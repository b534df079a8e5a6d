/*
 * Realm names; RemoteAddressResolver.fetchRealm returns UNDEFINED's name when a request has no
 * X-Realm header.
 */
package com.bralera.tools.autoconfigure.bean.network;

public enum Realm {
    UNDEFINED,
    GATEWAY_CAS,
    GATEWAY_FILE,
    GATEWAY_PROVISIONING,
    GATEWAY_ACTIVATION,
    GATEWAY_ADMIN_API,
    GATEWAY_PROVIDER_API,
    GATEWAY_TVIP_API,
    GATEWAY_VNC,
    GATEWAY_WEBSOCKET
}
