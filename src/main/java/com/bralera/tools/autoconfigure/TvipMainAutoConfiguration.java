/*
 * Core auto-configuration that the other Tvip auto-configurations are ordered around: the auth one
 * runs before it and the rest after it. It binds the application, network and access-network
 * properties and imports the bootstrap, security and WebFlux CORS configuration classes.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.config.BootstrapSpringConfig;
import com.bralera.tools.autoconfigure.config.SecuritySpringConfig;
import com.bralera.tools.autoconfigure.config.WebFluxCorsConfig;
import com.bralera.tools.autoconfigure.property.AccessNetworksProperties;
import com.bralera.tools.autoconfigure.property.ApplicationProperties;
import com.bralera.tools.autoconfigure.property.NetworkConfigurationProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@EnableConfigurationProperties({
    ApplicationProperties.class,
    NetworkConfigurationProperties.class,
    AccessNetworksProperties.class
})
@Import({
    // No condition guards this class, so these three imports load whenever this auto-configuration
    // is processed.
    BootstrapSpringConfig.class,
    SecuritySpringConfig.class,
    WebFluxCorsConfig.class
})
public class TvipMainAutoConfiguration {
}
