/*
 * Two settings under application.jdbc: a name with no default and a switch that keeps it inactive
 * unless turned on.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The database the R2DBC and Liquibase settings are pointed at when forced.
 */
@ConfigurationProperties(prefix = "application.jdbc")
public class CustomJdbcProperties {
    private String name;
    /**
     * Defaults to false, so without configuration the override stays off; the wrapper can still be
     * set to null through the setter.
     */
    private Boolean forced = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getForced() {
        return forced;
    }

    public void setForced(Boolean forced) {
        this.forced = forced;
    }

    @Override
    public String toString() {
        return "CustomJdbcProperties{" +
                "name='" + name + '\'' +
                ", forced=" + forced +
                '}';
    }
}
