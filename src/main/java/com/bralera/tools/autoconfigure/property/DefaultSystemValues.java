/*
 * Two constants whose values are literal URL prefixes, e.g. R2DBC.getValue() returns "r2dbc:".
 */
package com.bralera.tools.autoconfigure.property;

/**
 * URL schemes of the JDBC and R2DBC settings.
 */
public enum DefaultSystemValues {
    JDBC("jdbc:"),
    R2DBC("r2dbc:");

    private final String value;

    DefaultSystemValues(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
