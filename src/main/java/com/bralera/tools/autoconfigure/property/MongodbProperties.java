/*
 * Binds application.mongodb.lifeTimeDays into a primitive int, so an unset key leaves it at 0;
 * toString prints the value, for example lifeTimeDays=30.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "application.mongodb")
public class MongodbProperties {
    private int lifeTimeDays;

    public int getLifeTimeDays() {
        return lifeTimeDays;
    }

    public void setLifeTimeDays(int lifeTimeDays) {
        this.lifeTimeDays = lifeTimeDays;
    }

    @Override
    public String toString() {
        return "MongodbProperties{" +
                "lifeTimeDays=" + lifeTimeDays +
                '}';
    }
}
