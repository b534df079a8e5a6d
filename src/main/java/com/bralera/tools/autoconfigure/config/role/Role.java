/*
 * Fixed set of authority names in which each device state and the free channel tariff flag appear
 * twice, once with a ROLE_ prefix and once without, so any code matching a name must use the exact
 * spelling it expects.
 */
package com.bralera.tools.autoconfigure.config.role;

public enum Role {
    ROLE_USER,
    ROLE_ADMIN,
    ROLE_GLOBAL_ADMIN,
    ROLE_SEARCH_ADMIN,
    ROLE_ACCOUNT_AUTHORIZED,
    ROLE_DEVICE_UNAUTHORIZED,
    DEVICE_UNAUTHORIZED,
    ROLE_DEVICE_ANONYMOUS,
    DEVICE_ANONYMOUS,
    ROLE_DEVICE_FAMILIAR,
    DEVICE_FAMILIAR,
    ROLE_DEVICE_BLOCKED,
    DEVICE_BLOCKED,
    ROLE_DEVICE_BLOCKED_BY_LIMIT,
    DEVICE_BLOCKED_BY_LIMIT,
    ROLE_DEVICE_AUTHORIZED,
    DEVICE_AUTHORIZED,
    ROLE_FREE_CHANNEL_TARIFF_ENABLED,
    FREE_CHANNEL_TARIFF_ENABLED,
    ROLE_PROVIDER_API,
    ROLE_KEY_SERVER,

    ACTUATOR,
    SERVICE_MANAGER,
    SERVICE_GATEWAY,
    ROLE_PERSON
}
