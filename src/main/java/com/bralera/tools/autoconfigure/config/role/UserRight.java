/*
 * A single named right, kept separate from the role names.
 */
package com.bralera.tools.autoconfigure.config.role;

public enum UserRight {
    DEVICE_SUBSCRIPTION_ALLOWED
}
