/*
 * Binds application.rabbitmq.* keys into fourteen settings: eight Integer sizes, two Long timeouts
 * and four Boolean flags. Each field starts from its initializer, and that value stays when its
 * key is absent. The fields are boxed, so a setter given null stores null, and a caller that
 * unboxes it would throw NullPointerException. The getters and setters only read and write fields;
 * nothing here checks a value or relates one setting to another.
 */
package com.bralera.tools.autoconfigure.property.bus;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.rabbitmq")
public class CustomRabbitMQProperties {

    /**
     * qos and connectionPoolSize share the default 250 but are separate keys, so changing one does
     * not move the other.
     */
    private Integer qos = 250;
    private Integer connectionPoolSize = 250;
    private Integer channelsPerConnection = 80;
    private Integer channelPool = 5;
    private Integer threadPool = 10;
    private Integer consumeThreadPool = 10;
    /**
     * The two timeouts are the only Long fields and both default to 60.
     */
    private Long consumeTimeout = 60L;
    private Integer scheduleThreadPool = 5;
    private Integer topologyThreadPool = 10;
    private Long topologyTimeout = 60L;
    /**
     * All four flags default to false, so each reads false unless its key is set to true.
     */
    private Boolean publishSharedEnabled = false;
    private Boolean sharedConsumeEnabled = false;
    private Boolean sharedResourceEnabled = false;
    private Boolean engineEnabled = false;

    //    getters and setters ============================================================================================
    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    public Integer getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public void setConnectionPoolSize(Integer connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public Integer getChannelsPerConnection() {
        return channelsPerConnection;
    }

    public void setChannelsPerConnection(Integer channelsPerConnection) {
        this.channelsPerConnection = channelsPerConnection;
    }

    public Integer getChannelPool() {
        return channelPool;
    }

    public void setChannelPool(Integer channelPool) {
        this.channelPool = channelPool;
    }

    public Integer getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(Integer threadPool) {
        this.threadPool = threadPool;
    }

    public Integer getConsumeThreadPool() {
        return consumeThreadPool;
    }

    public void setConsumeThreadPool(Integer consumeThreadPool) {
        this.consumeThreadPool = consumeThreadPool;
    }

    public Long getConsumeTimeout() {
        return consumeTimeout;
    }

    public void setConsumeTimeout(Long consumeTimeout) {
        this.consumeTimeout = consumeTimeout;
    }

    public Integer getScheduleThreadPool() {
        return scheduleThreadPool;
    }

    public void setScheduleThreadPool(Integer scheduleThreadPool) {
        this.scheduleThreadPool = scheduleThreadPool;
    }

    public Integer getTopologyThreadPool() {
        return topologyThreadPool;
    }

    public void setTopologyThreadPool(Integer topologyThreadPool) {
        this.topologyThreadPool = topologyThreadPool;
    }

    public Long getTopologyTimeout() {
        return topologyTimeout;
    }

    public void setTopologyTimeout(Long topologyTimeout) {
        this.topologyTimeout = topologyTimeout;
    }

    /**
     * The Boolean getters use the is prefix and return the boxed value, which is null after a call
     * such as setPublishSharedEnabled(null).
     */
    public Boolean isPublishSharedEnabled() {
        return publishSharedEnabled;
    }

    public void setPublishSharedEnabled(Boolean publishSharedEnabled) {
        this.publishSharedEnabled = publishSharedEnabled;
    }

    public Boolean isSharedConsumeEnabled() {
        return sharedConsumeEnabled;
    }

    public void setSharedConsumeEnabled(Boolean sharedConsumeEnabled) {
        this.sharedConsumeEnabled = sharedConsumeEnabled;
    }

    public Boolean isSharedResourceEnabled() {
        return sharedResourceEnabled;
    }

    public void setSharedResourceEnabled(Boolean sharedResourceEnabled) {
        this.sharedResourceEnabled = sharedResourceEnabled;
    }

    public Boolean isEngineEnabled() {
        return engineEnabled;
    }

    public void setEngineEnabled(Boolean engineEnabled) {
        this.engineEnabled = engineEnabled;
    }

    //    toString =======================================================================================================
    @Override
    public String toString() {
        // Lists nine of the fourteen fields and leaves out consumeTimeout, topologyTimeout,
        // publishSharedEnabled, sharedConsumeEnabled and sharedResourceEnabled; with the defaults
        // it runs from qos=250 to engineEnabled=false without them.
        return "CustomRabbitMQProperties{" +
                "qos=" + qos +
                ", connectionPoolSize=" + connectionPoolSize +
                ", channelsPerConnection=" + channelsPerConnection +
                ", channelPool=" + channelPool +
                ", threadPool=" + threadPool +
                ", consumeThreadPool=" + consumeThreadPool +
                ", scheduleThreadPool=" + scheduleThreadPool +
                ", topologyThreadPool=" + topologyThreadPool +
                ", engineEnabled=" + engineEnabled +
                '}';
    }
}
