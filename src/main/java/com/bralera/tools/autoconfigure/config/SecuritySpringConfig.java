/*
 * Provides two network beans, both built from NetworkConfigurationProperties, only when Spring
 * Security's SecurityContext class is on the classpath.
 */
package com.bralera.tools.autoconfigure.config;

import com.bralera.tools.autoconfigure.bean.network.IpAddressAccessResolver;
import com.bralera.tools.autoconfigure.bean.network.RemoteAddressResolver;
import com.bralera.tools.autoconfigure.property.NetworkConfigurationProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.context.SecurityContext;

@Configuration
@ConditionalOnClass(SecurityContext.class)
public class SecuritySpringConfig {

    @Bean
    public RemoteAddressResolver remoteAddressResolver(NetworkConfigurationProperties networkConfigurationProperties) {
        return new RemoteAddressResolver(networkConfigurationProperties);
    }

    /**
     * The bean name comes from the method, so it is registered as ipAddressResolver, not
     * ipAddressAccessResolver.
     */
    @Bean
    public IpAddressAccessResolver ipAddressResolver(NetworkConfigurationProperties networkConfigurationProperties) {
        return new IpAddressAccessResolver(networkConfigurationProperties);
    }

}
