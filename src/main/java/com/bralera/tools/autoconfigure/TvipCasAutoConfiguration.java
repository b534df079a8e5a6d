/*
 * Binds CasGatewayProperties and CasManagerProperties as configuration properties and defines no
 * beans of its own; it is processed after TvipMainAutoConfiguration.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.property.cas.CasGatewayProperties;
import com.bralera.tools.autoconfigure.property.cas.CasManagerProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@AutoConfiguration
@EnableConfigurationProperties({CasGatewayProperties.class, CasManagerProperties.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipCasAutoConfiguration {
}
