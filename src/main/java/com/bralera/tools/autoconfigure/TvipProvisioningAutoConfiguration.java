/*
 * Binds the provisioning gateway and manager property classes and defines no beans of its own; it
 * is processed after TvipMainAutoConfiguration, so the main application and network setup comes
 * first.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.property.provisioning.ProvisioningGatewayProperties;
import com.bralera.tools.autoconfigure.property.provisioning.ProvisioningManagerProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@AutoConfiguration
@EnableConfigurationProperties({ProvisioningGatewayProperties.class, ProvisioningManagerProperties.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipProvisioningAutoConfiguration {
}
