/*
 * Binds the application's identity under the application prefix; every field is a plain string
 * with no default, so each stays null until configured.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The identity of the application: its name, its version and the time zone its dates are in.
 */
@ConfigurationProperties(prefix = "application")
public class ApplicationProperties {
    private String name;
    private String version;
    /**
     * Held as text rather than a parsed zone, so nothing here checks that it names a valid time
     * zone.
     */
    private String zone;
    /**
     * The side this service plays in the job messaging: "gateway" or "manager".
     */
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Prints every field in full, unlike the properties classes that hold secrets and mask their
     * keys.
     */
    @Override
    public String toString() {
        return "ApplicationProperties{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", zone='" + zone + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
