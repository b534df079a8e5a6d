/*
 * Lets the embedded Netty server accept h2c request content up to DEFAULT_H2C_MAX_CONTENT_LENGTH
 * by setting that limit on the HTTP request decoder of each server the factory builds.
 */
package com.bralera.tools.autoconfigure.bean.network;

import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

public class CustomNettyWebServerCustomizer implements WebServerFactoryCustomizer<NettyReactiveWebServerFactory> {

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    public final Integer DEFAULT_H2C_MAX_CONTENT_LENGTH = 20 * 1024 * 1024; //20 MB

    @Override
    public void customize(final NettyReactiveWebServerFactory factory) {
        factory.addServerCustomizers(httpServer -> httpServer
                .httpRequestDecoder(httpRequestDecoderSpec -> httpRequestDecoderSpec
                        .h2cMaxContentLength(DEFAULT_H2C_MAX_CONTENT_LENGTH)));
    }
}
