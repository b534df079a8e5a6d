/*
 * Holds settings bound from application.async.* keys. Each field starts from the default in its
 * initializer, and that default stays when its key is absent. The fields are boxed, so a setter
 * given null stores null, and a caller that unboxes isDaemon or isTimeout would then throw
 * NullPointerException.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.async")
public class AsyncProperties {
    private Integer coreSize = 5;
    private Boolean daemon = false;
    private Integer keepAlive = 60;
    private Integer maxSize = 50;
    private String prefix = "tms-async-";
    /**
     * Defaults to Integer.MAX_VALUE, 2147483647, the largest value an Integer can hold.
     */
    private Integer queue = Integer.MAX_VALUE;
    private Boolean timeout = false;

    public Integer getCoreSize() {
        return coreSize;
    }

    public void setCoreSize(Integer coreSize) {
        this.coreSize = coreSize;
    }

    public Boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(Boolean daemon) {
        this.daemon = daemon;
    }

    public Integer getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(Integer keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Integer getQueue() {
        return queue;
    }

    public void setQueue(Integer queue) {
        this.queue = queue;
    }

    public Boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(Boolean timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        // Prints every field and wraps the prefix in quotes; with the defaults the output starts
        // coreSize=5, daemon=false, keepAlive=60, maxSize=50.
        return "AsyncProperties{" +
                "coreSize=" + coreSize +
                ", daemon=" + daemon +
                ", keepAlive=" + keepAlive +
                ", maxSize=" + maxSize +
                ", prefix='" + prefix + '\'' +
                ", queue=" + queue +
                ", timeout=" + timeout +
                '}';
    }
}
