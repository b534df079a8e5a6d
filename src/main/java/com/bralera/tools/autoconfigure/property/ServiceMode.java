package com.bralera.tools.autoconfigure.property;

/**
 * Exactly three modes exist; declaration order fixes each ordinal.
 */
public enum ServiceMode {
    GENERAL,
    WORKER,
    MAINTENANCE
}
