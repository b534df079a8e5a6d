/*
 * Binds the JWT security and general-manager properties, but only when JwtUnpacker is on the
 * classpath. It is ordered before TvipMainAutoConfiguration, so these property beans are
 * registered before the main configuration and its imported security and bootstrap classes are
 * processed.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.jwt.JwtUnpacker;
import com.bralera.tools.autoconfigure.property.GeneralManagerProperties;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@AutoConfiguration
@EnableConfigurationProperties({JwtSecurityProperties.class, GeneralManagerProperties.class})
@ConditionalOnClass({JwtUnpacker.class})
@AutoConfigureBefore(TvipMainAutoConfiguration.class)
public class TvipAuthAutoConfiguration {
}
