/*
 * Registers one CORS mapping covering all paths whenever this configuration is part of the
 * context.
 */
package com.bralera.tools.autoconfigure.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.CorsRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;

/**
 * CORS on every route of the application, with Spring's default rules.
 */
@Configuration
public class WebFluxCorsConfig implements WebFluxConfigurer {

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Left with its defaults, the registration allows any origin, which is why a preflight is
        // answered with Access-Control-Allow-Origin *.
        registry.addMapping("/**");
    }
}
