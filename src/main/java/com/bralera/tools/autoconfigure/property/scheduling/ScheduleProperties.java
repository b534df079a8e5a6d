/*
 * Binds four scheduling settings from properties under application.schedule: two flags, a pool
 * size and a name prefix. Each starts with a non-null default that its setter may overwrite with
 * any value, null included.
 */
package com.bralera.tools.autoconfigure.property.scheduling;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.schedule")
public class ScheduleProperties {

    private Boolean cancel          = false;
    private Boolean daemon          = false;
    /**
     * Defaults to five; the setter accepts any Integer and does not check for zero, negative or
     * null values.
     */
    private Integer poolSize        = 5;
    private String prefix           = "tms-schedule-";

    public Boolean isCancel() {
        return cancel;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = cancel;
    }

    public Boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(Boolean daemon) {
        this.daemon = daemon;
    }

    public Integer getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(Integer poolSize) {
        this.poolSize = poolSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, because string concatenation converts it.
        return "ScheduleProperties{" +
                "cancel=" + cancel +
                ", daemon=" + daemon +
                ", poolSize=" + poolSize +
                ", prefix=" + prefix +
                '}';
    }
}
