/*
 * Immutable bundle of everything one subscription was registered with: ack mode, service info,
 * message type, exchange, binding key, consume options, event setting and the payload classes,
 * with hand-written value semantics over the payload array.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.recovery;

import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.bean.pipeline.EventSetting;

import java.util.Arrays;
import java.util.Objects;

import reactor.rabbitmq.ConsumeOptions;

@Deprecated
public record SubscriberArguments(
        Boolean manualAck, ServiceInfo serviceInfo, String messageType,
        String exchange, String bindingKey, ConsumeOptions consumeOptions,
        EventSetting eventSetting, Class<?>... pClasses
) {


    @Override
    public String toString() {
        return "SubscriberArguments{" +
                "manualAck=" + manualAck +
                ", serviceInfo=" + serviceInfo +
                ", messageType='" + messageType + '\'' +
                ", exchange='" + exchange + '\'' +
                ", bindingKey='" + bindingKey + '\'' +
                ", consumeOptions=" + consumeOptions +
                ", pClasses=" + Arrays.toString(pClasses) +
                '}';
    }

    /**
     * Payload classes are compared by content with Arrays.equals, whereas the generated record
     * equals would compare the array reference; consumeOptions and eventSetting take no part, so
     * arguments differing only in those compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubscriberArguments that = (SubscriberArguments) o;
        return Objects.equals(manualAck, that.manualAck) &&
                Objects.equals(serviceInfo, that.serviceInfo) &&
                Objects.equals(messageType, that.messageType) &&
                Objects.equals(exchange, that.exchange) &&
                Objects.equals(bindingKey, that.bindingKey) &&
                Arrays.equals(pClasses, that.pClasses);
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing the same five scalar fields plus the array's content hash,
        // which keeps hash codes consistent with equality.
        int result = Objects.hash(manualAck, serviceInfo, messageType, exchange, bindingKey);
        result = 31 * result + Arrays.hashCode(pClasses);
        return result;
    }
}
