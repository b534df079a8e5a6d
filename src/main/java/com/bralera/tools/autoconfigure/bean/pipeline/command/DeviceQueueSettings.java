/*
 * Immutable value that pairs a device id with a queue type. Equality and hashing use both fields.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.command;

import java.util.Objects;

@Deprecated
public final class DeviceQueueSettings {
    private final Integer deviceId;
    private final QueueType queueType;

    public DeviceQueueSettings(Integer deviceId, QueueType queueType) {
        this.deviceId = deviceId;
        this.queueType = queueType;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public QueueType getQueueType() {
        return queueType;
    }

    @Override
    public String toString() {
        return "DeviceQueueSettings{" +
               "deviceId=" + deviceId +
               ", queueType=" + queueType +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceQueueSettings that = (DeviceQueueSettings) o;
        // The device id is compared with equals() on this object's field, so a null deviceId here
        // throws NullPointerException. The enum queue types are compared by identity.
        return deviceId.equals(that.deviceId)
               && queueType == that.queueType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two consistent.
        return Objects.hash(deviceId, queueType);
    }
}
