/*
 * Binds six property classes and imports SecureTokenConfig, processed after
 * TvipMainAutoConfiguration. The properties are two secret sets, the Mongodb settings, the TMS
 * gateway and manager settings, and the WebSocket settings. No class condition guards it, so the
 * binding and the import happen whenever this auto-configuration is processed.
 */
package com.bralera.tools.autoconfigure;

import com.bralera.tools.autoconfigure.bean.token.SecureTokenConfig;
import com.bralera.tools.autoconfigure.property.FlussonicSecretProperties;
import com.bralera.tools.autoconfigure.property.MongodbProperties;
import com.bralera.tools.autoconfigure.property.WebSocketProperties;
import com.bralera.tools.autoconfigure.property.WowzaSecretProperties;
import com.bralera.tools.autoconfigure.property.tms.TmsGatewayProperties;
import com.bralera.tools.autoconfigure.property.tms.TmsManagerProperties;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@EnableConfigurationProperties({FlussonicSecretProperties.class, WowzaSecretProperties.class, MongodbProperties.class,
    TmsGatewayProperties.class, TmsManagerProperties.class, WebSocketProperties.class})
@Import({SecureTokenConfig.class})
@AutoConfigureAfter(TvipMainAutoConfiguration.class)
public class TvipTmsAutoConfiguration {
}
