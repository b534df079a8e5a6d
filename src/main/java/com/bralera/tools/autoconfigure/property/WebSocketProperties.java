/*
 * Binds application.websocket.* keys for two heartbeat intervals and a pool size. Their defaults
 * are 20000, 20000 and 100, and each stays in place when its key is absent.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.websocket")
public class WebSocketProperties {

    /**
     * The server and client intervals are separate keys that share a default, so setting one
     * leaves the other at 20000.
     */
    private Integer heartbeatIntervalServer = 20000;
    private Integer heartbeatIntervalClient = 20000;
    private Integer poolSize = 100;

    public Integer getHeartbeatIntervalServer() {
        return heartbeatIntervalServer;
    }

    public void setHeartbeatIntervalServer(Integer heartbeatIntervalServer) {
        this.heartbeatIntervalServer = heartbeatIntervalServer;
    }

    public Integer getHeartbeatIntervalClient() {
        return heartbeatIntervalClient;
    }

    public void setHeartbeatIntervalClient(Integer heartbeatIntervalClient) {
        this.heartbeatIntervalClient = heartbeatIntervalClient;
    }

    public Integer getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(Integer poolSize) {
        this.poolSize = poolSize;
    }

    @Override
    public String toString() {
        return "WebSocketProperties{" +
                "heartbeatIntervalServer=" + heartbeatIntervalServer +
                ", heartbeatIntervalClient=" + heartbeatIntervalClient +
                ", poolSize=" + poolSize +
                '}';
    }
}
