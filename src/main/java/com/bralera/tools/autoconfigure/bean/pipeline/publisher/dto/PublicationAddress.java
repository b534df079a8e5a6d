/*
 * Pairs an exchange name with a routing key as one record value.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto;

public record PublicationAddress(String exchange, String routingKey) {

}
