/*
 * Registers two SecureTokenGenerator beans, one for each token algorithm, each built from its own
 * secret properties bean.
 */
package com.bralera.tools.autoconfigure.bean.token;

import com.bralera.tools.autoconfigure.bean.token.impl.FlussonicTokenGenerator;
import com.bralera.tools.autoconfigure.bean.token.impl.WowzaTokenGenerator;
import com.bralera.tools.autoconfigure.property.FlussonicSecretProperties;
import com.bralera.tools.autoconfigure.property.WowzaSecretProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecureTokenConfig {

    /**
     * Both beans share the SecureTokenGenerator type, so a consumer that needs one specific
     * generator selects it by bean name or takes all of them as a collection.
     */
    @Bean
    public SecureTokenGenerator wowzaTokenGenerator(WowzaSecretProperties wowzaSecretProperties) {
        return new WowzaTokenGenerator(wowzaSecretProperties);
    }

    @Bean
    public SecureTokenGenerator flussonicTokenGenerator(FlussonicSecretProperties flussonicSecretProperties) {
        return new FlussonicTokenGenerator(flussonicSecretProperties);
    }

}
