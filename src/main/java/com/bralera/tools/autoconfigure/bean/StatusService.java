/*
 * Builds and holds this service's identity descriptor and issues service JWTs signed with the
 * access-token secret. The descriptor is created once in init after injection, with a fresh random
 * UUID on every start. Both token methods embed that descriptor along with the same two fixed
 * roles. On the application-ready event the service also fires a health request at its own port
 * through the inherited remote-service helper, subscribing without waiting for the result.
 */
package com.bralera.tools.autoconfigure.bean;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bralera.api.actuator.v1.dto.HealthDto;
import com.bralera.jwt.JwtPacker;
import com.bralera.jwt.authentication.ServiceAuthentication;
import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.bean.common.CustomObjectMapper;
import com.bralera.tools.autoconfigure.bean.common.date.DateProvider;
import com.bralera.tools.autoconfigure.bean.network.AbstractRemoteService;
import com.bralera.tools.autoconfigure.bean.network.request.ApiGetRequestBuilder;
import com.bralera.tools.autoconfigure.bean.network.trace.RequestIdGenerator;
import com.bralera.tools.autoconfigure.bean.network.trace.TracingLogger;
import com.bralera.tools.autoconfigure.config.role.Role;
import com.bralera.tools.autoconfigure.property.ApplicationProperties;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import jakarta.annotation.PostConstruct;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class StatusService extends AbstractRemoteService {

  private static final Logger logger = LogManager.getLogger(StatusService.class);

  private final ApplicationProperties applicationProperties;
  private final BuildProperties buildProperties;
  private final DateProvider dateProvider;
  private final JwtSecurityProperties jwtSecurityProperties;
  private final ServerProperties serverProperties;

  /**
   * Set only in init; the token methods dereference it, so init must have run before they are
   * called.
   */
  private ServiceInfo serviceInfo;

  /**
   * These helpers are created per instance rather than injected, so the health request uses its
   * own id generator, mapper and tracing logger.
   */
  private final RequestIdGenerator requestIdGenerator = new RequestIdGenerator();
  private final ObjectMapper objectMapper = new CustomObjectMapper();
  private final TracingLogger tracingLogger = new TracingLogger();

  /**
   * Default constructor
   *
   * @param applicationProperties     Application properties
   * @param buildProperties           Build properties
   * @param dateProvider              Date provider
   * @param jwtSecurityProperties     JWT security properties
   * @param serverProperties          Server properties
   */
  public StatusService(ApplicationProperties applicationProperties, BuildProperties buildProperties,
                       DateProvider dateProvider, JwtSecurityProperties jwtSecurityProperties,
                       ServerProperties serverProperties) {
    this.applicationProperties = applicationProperties;
    this.buildProperties = buildProperties;
    this.dateProvider = dateProvider;
    this.jwtSecurityProperties = jwtSecurityProperties;
    this.serverProperties = serverProperties;
  }

  /**
   * Initialize service
   */
  @PostConstruct
  public void init() {
    serviceInfo = new ServiceInfo();
    serviceInfo.setCode(buildProperties.getArtifact());
    // A new random UUID is made each time init runs, so each process start presents a different
    // identity. The same value is passed again as the third ServiceAuthentication argument when
    // tokens are built.
    serviceInfo.setUuid(UUID.randomUUID().toString());
    serviceInfo.setName(applicationProperties.getName());
    // Address and port are joined by string concatenation, so an unset value appears as the text
    // null, e.g. null:8080.
    serviceInfo.setUrl(serverProperties.getAddress() + ":" + serverProperties.getPort());
    serviceInfo.setType(applicationProperties.getType());
  }

  /**
   * Get service information
   *
   * @return Service information
   */
  public ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  /**
   * Get application name
   *
   * @return Application name
   */
  public String getApplicationName() {
    return buildProperties.getArtifact();
  }

  /**
   * Get limited service JWT token
   *
   * @return JWT Token
   */
  public String getLimitedServiceJwToken() {
    // The expiry is in hours and defaults to 6 when the property is unset. With 6, validUntil is
    // six hours after the current time reported by DateProvider.
    Integer serviceJwTokenExpiration = jwtSecurityProperties.getServiceTokenExpiration() != null
        ? jwtSecurityProperties.getServiceTokenExpiration()
        : 6;
    Date validUntil = dateProvider.getDateTimeNowWithInterval(serviceJwTokenExpiration, ChronoUnit.HOURS);
    return getDefaultJwToken(validUntil);
  }

  /**
   * Get service JWT token
   *
   * @return JWT Token
   */
  public String getServiceJwToken() {
    // Passing null means ServiceAuthentication receives no expiry value.
    return getDefaultJwToken(null);
  }

  /**
   * Health check request
   */
  @EventListener(ApplicationReadyEvent.class)
  public void health() {
    ApiGetRequestBuilder<HealthDto> healthRequestBuilder = new ApiGetRequestBuilder<>();
    healthRequestBuilder
        .withRequestId(requestIdGenerator.generateRequestId())
        .withBaseUrl(endpoint())
        .withClazz(HealthDto.class);
    // subscribe() starts the reactive call and returns at once, so the ready event is not delayed
    // and no result or error is handled here.
    health(healthRequestBuilder.build(), objectMapper, tracingLogger).subscribe();
  }

  /**
   * Get JWT token of the application
   *
   * @param validUntil JWT token validity
   * @return JWT token
   */
  private String getDefaultJwToken(Date validUntil) {
    Date now = dateProvider.getNow();
    List<GrantedAuthority> authorities = new ArrayList<>();
    // Both service roles are always granted, so limited and unlimited tokens differ only in the
    // expiry value.
    authorities.add(new SimpleGrantedAuthority(Role.SERVICE_MANAGER.name()));
    authorities.add(new SimpleGrantedAuthority(Role.SERVICE_GATEWAY.name()));
    ServiceInfo serviceInfo = getServiceInfo();
    ServiceAuthentication serviceAuthentication = new ServiceAuthentication(authorities, serviceInfo,
        serviceInfo.getUuid(), validUntil != null ? validUntil.getTime() : null);
    serviceAuthentication.setAuthenticated(true);
    // The token is signed with the access-token secret at the time read before the authentication
    // was built. Any exception is logged and becomes a null return, so callers of either token
    // method must handle null.
    try {
      return JwtPacker.compactCompressed(serviceAuthentication, now, jwtSecurityProperties.getAccessTokenSecret());
    } catch (Exception e) {
      logger.warn("Failed to sign service JWT; returning null token", e);
      return null;
    }
  }

  private String endpoint() {
    // Targets the loopback address on the configured server port rather than the URL in
    // serviceInfo, so the check reaches this same process; an unset port shows up as the text
    // null.
    return "http://127.0.0.1:" + serverProperties.getPort();
  }
}
