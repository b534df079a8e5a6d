/*
 * Registers the shared service beans, each built by a plain constructor call from injected
 * properties or from other beans defined here. Spring orders creation by method parameters rather
 * than declaration order. UrlTemplateEncoder feeds RootUrlFilterConverter, which feeds
 * ImageUriFactory. DateProvider feeds StatusService, which feeds StartupService. The configuration
 * applies only when ApplicationContext is on the classpath.
 */
package com.bralera.tools.autoconfigure.config;

import com.bralera.tools.autoconfigure.bean.StartupService;
import com.bralera.tools.autoconfigure.bean.StatusService;
import com.bralera.tools.autoconfigure.bean.common.date.DateProvider;
import com.bralera.tools.autoconfigure.bean.common.device.DeviceUserDetailsBuilder;
import com.bralera.tools.autoconfigure.bean.common.image.ImageAnalyzer;
import com.bralera.tools.autoconfigure.bean.flussonic.secure.SecureTokenGenerator;
import com.bralera.tools.autoconfigure.bean.flussonic.secure.SecureTokenVerifier;
import com.bralera.tools.autoconfigure.bean.network.CustomNettyWebServerCustomizer;
import com.bralera.tools.autoconfigure.bean.network.image.ImageUriFactory;
import com.bralera.tools.autoconfigure.bean.network.image.RootUrlFilterConverter;
import com.bralera.tools.autoconfigure.bean.network.image.UrlTemplateEncoder;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.bean.network.trace.TracingLogger;
import com.bralera.tools.autoconfigure.bean.system.health.HealthService;
import com.bralera.tools.autoconfigure.bean.system.stats.StatsService;
import com.bralera.tools.autoconfigure.property.ApplicationProperties;
import com.bralera.tools.autoconfigure.property.FlussonicSecretProperties;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Initalizes common tools.
 *
 */
@Configuration
@ConditionalOnClass(ApplicationContext.class)
public class BootstrapSpringConfig {

    /**
     * Package-private factory method; Spring still registers the bean under the name
     * customNettyWebServerCustomizer.
     */
    @Bean
    CustomNettyWebServerCustomizer customNettyWebServerCustomizer() {
        return new CustomNettyWebServerCustomizer();
    }

    /**
     * Needs StatusService, so statusService below is created first.
     */
    @Bean
    public StartupService startupService(
            ApplicationProperties applicationProperties,
            BuildProperties buildProperties,
            JwtSecurityProperties jwtSecurityProperties,
            StatusService statusService) {
        return new StartupService(applicationProperties, buildProperties, jwtSecurityProperties, statusService);
    }

    // Note, date provider depends on custom application properties, so it will be initialized AFTER application properties
    // are initialized.
    @Bean
    public DateProvider dateProvider(
            ApplicationProperties applicationProperties) {
        String zoneId = applicationProperties.getZone();
        // A missing or empty zone falls back to the no-argument DateProvider. A non-empty but
        // unknown zone such as Mars/Base makes ZoneId.of throw DateTimeException, and bean
        // creation fails.
        if (StringUtils.isNotEmpty(zoneId)) {
            return new DateProvider(ZoneId.of(zoneId));
        } else {
            return new DateProvider();
        }
    }

    @Bean
    public DeviceUserDetailsBuilder deviceUserDetailsBuilder() {
        return new DeviceUserDetailsBuilder();
    }

    @Bean
    public HealthService healthService() {
        return new HealthService();
    }

    @Bean
    public ImageAnalyzer imageAnalyzer() {
        return new ImageAnalyzer();
    }

    @Bean
    public StatsService statsService() {
        return new StatsService();
    }

    @Bean
    public ImageUriFactory imageUriFactory(RootUrlFilterConverter rootUrlFilterConverter) {
        return new ImageUriFactory(rootUrlFilterConverter);
    }

    /**
     * The generator and the verifier below are both built from the same FlussonicSecretProperties
     * bean.
     */
    @Bean
    public SecureTokenGenerator secureTokenGenerator(FlussonicSecretProperties flussonicSecretProperties) {
        return new SecureTokenGenerator(flussonicSecretProperties);
    }

    @Bean
    public SecureTokenVerifier secureTokenVerifier(FlussonicSecretProperties flussonicSecretProperties) {
        return new SecureTokenVerifier(flussonicSecretProperties);
    }

    /**
     * Besides the application's own properties it depends on the dateProvider bean and Spring
     * Boot's ServerProperties.
     */
    @Bean
    public StatusService statusService(ApplicationProperties applicationProperties,
                                       BuildProperties buildProperties,
                                       DateProvider dateProvider,
                                       JwtSecurityProperties jwtSecurityProperties,
                                       ServerProperties serverProperties) {
        return new StatusService(applicationProperties, buildProperties, dateProvider, jwtSecurityProperties, serverProperties);
    }

    @Bean
    public RequestIdGenerator requestIdGenerator() {
        return new RequestIdGenerator();
    }

    @Bean
    public RootUrlFilterConverter rootUrlFilterConverter(UrlTemplateEncoder urlTemplateEncoder) {
        return new RootUrlFilterConverter(urlTemplateEncoder);
    }

    @Bean
    public TracingLogger tracingLogger() {
        return new TracingLogger();
    }

    @Bean
    public UrlTemplateEncoder urlTemplateEncoder() {
        return new UrlTemplateEncoder();
    }

}
