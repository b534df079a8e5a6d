/*
 * Binds the standard spring.rabbitmq keys; every field has a default, so with nothing configured
 * the values point at a broker on localhost.
 */
package com.bralera.tools.autoconfigure.property.bus;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The broker the RabbitMQ connection factories connect to, read from Spring Boot's own keys.
 */
@ConfigurationProperties(prefix = "spring.rabbitmq")
public class GeneralRabbitMQProperties {
    private String host = "localhost";
    /**
     * 5672 is the standard AMQP port without TLS.
     */
    private Integer port = 5672;
    private String username = "guest";
    private String password = "guest";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // The password is masked while host, port and username print in full.
        return "GeneralRabbitMQProperties{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                ", password=" + "****" +
                '}';
    }
}
