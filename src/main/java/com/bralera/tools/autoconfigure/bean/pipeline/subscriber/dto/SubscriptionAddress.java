/*
 * Resolved addresses for one subscription: the main exchange, routing key and queue, plus optional
 * dead-letter counterparts. The two factories differ only in whether the dead-letter fields are
 * given; exchange passes empty strings for them.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;

/**
 * Resolved subscriber queue/exchange/routing-key addresses.
 *
 * @param exchangeAddress  main exchange
 * @param routingKey       main routing key
 * @param queueName        main queue name
 * @param exchangeAddressDlq DLQ exchange
 * @param routingKeyDlq    DLQ routing key
 * @param queueNameDlq     DLQ queue name
 */
public record SubscriptionAddress(
        String exchangeAddress,
        String routingKey,
        String queueName,
        String exchangeAddressDlq,
        String routingKeyDlq,
        String queueNameDlq
) {

    public static SubscriptionAddress exchange(
            String exchangeAddress, String routingKey, String queueName) {
        return new SubscriptionAddress(exchangeAddress, routingKey, queueName,
                "", "", "");
    }

    public static SubscriptionAddress exchangeWithDlq(
            String exchangeAddress, String routingKey, String queueName,
            String exchangeAddressDlq, String routingKeyDlq, String queueNameDlq) {
        return new SubscriptionAddress(exchangeAddress, routingKey, queueName,
                exchangeAddressDlq, routingKeyDlq, queueNameDlq);
    }

    /**
     * queueName must be non-blank, so null, "" and " " all fail, while null dead-letter fields
     * become empty strings. The main exchange and routing key are stored as given, null included.
     */
    public SubscriptionAddress(
            String exchangeAddress,
            String routingKey,
            String queueName,
            String exchangeAddressDlq,
            String routingKeyDlq,
            String queueNameDlq
    ) {
        if (queueName == null || queueName.isBlank()) {
            throw new RabbitConfigException("queueName is required");
        }
        exchangeAddressDlq = exchangeAddressDlq != null ? exchangeAddressDlq :"";
        routingKeyDlq      = routingKeyDlq != null ? routingKeyDlq :"";
        queueNameDlq       = queueNameDlq != null ? queueNameDlq :"";
        this.exchangeAddress    = exchangeAddress;
        this.routingKey         = routingKey;
        this.queueName          = queueName;
        this.exchangeAddressDlq = exchangeAddressDlq;
        this.routingKeyDlq      = routingKeyDlq;
        this.queueNameDlq       = queueNameDlq;
    }
}
