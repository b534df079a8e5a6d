// Stand-in for the maker's messaging library (com.bralera.messaging): only the members this library calls.
package com.bralera.messaging;

import com.bralera.jwt.JwtUnpacker;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import reactor.rabbitmq.OutboundMessage;

/**
 * Builds and reads the messages of the legacy job messaging: a JSON body, the sender's token as
 * the raw value of the "Authorization" header and the request id in "X-Request-ID".
 */
public final class MessageFacade {

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String REQUEST_ID_HEADER = "X-Request-ID";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private MessageFacade() {
    }

    public static OutboundMessage createNotifyMessage(String exchange, String routingKey, Object payload,
                                                      ObjectMapper objectMapper, String token, String requestId)
            throws IOException {
        return createMessage(exchange, routingKey, payload, objectMapper, token, requestId);
    }

    public static OutboundMessage createContentMessage(String exchange, String routingKey, Object payload,
                                                       ObjectMapper objectMapper, String token, String requestId)
            throws IOException {
        return createMessage(exchange, routingKey, payload, objectMapper, token, requestId);
    }

    /**
     * Null when the message has no Authorization header; a bad signature or an expired token
     * throws io.jsonwebtoken.JwtException.
     */
    public static BaseAuthenticationToken fetchAuthentication(Delivery delivery, String secret) {
        Map<String, Object> headers = delivery.getProperties() == null ? null : delivery.getProperties().getHeaders();
        Object token = headers == null ? null : headers.get(AUTHORIZATION_HEADER);
        if (token == null) {
            return null;
        }
        return JwtUnpacker.unpack(token.toString(), secret);
    }

    public static <T> T fetchPayload(Delivery delivery, ObjectMapper objectMapper, Class<T> payloadClass)
            throws IOException {
        return objectMapper.readValue(delivery.getBody(), payloadClass);
    }

    private static OutboundMessage createMessage(String exchange, String routingKey, Object payload,
                                                 ObjectMapper objectMapper, String token, String requestId)
            throws IOException {
        Map<String, Object> headers = new HashMap<>();
        if (token != null) {
            headers.put(AUTHORIZATION_HEADER, token);
        }
        if (requestId != null) {
            headers.put(REQUEST_ID_HEADER, requestId);
        }
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .contentType(CONTENT_TYPE_JSON)
                .messageId(UUID.randomUUID().toString())
                .timestamp(new Date())
                .type(payload.getClass().getSimpleName())
                .headers(headers)
                .build();
        return new OutboundMessage(exchange, routingKey, properties, objectMapper.writeValueAsBytes(payload));
    }
}
