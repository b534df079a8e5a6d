/*
 * Because no fields exist, binding under the prefix sets nothing and toString is a fixed string.
 */
package com.bralera.tools.autoconfigure.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound with the JWT settings; it holds no setting of its own yet.
 */
@ConfigurationProperties(prefix = "tvip.general.manager")
public class GeneralManagerProperties {

    @Override
    public String toString() {
        return "GeneralManagerProperties{}";
    }
}
