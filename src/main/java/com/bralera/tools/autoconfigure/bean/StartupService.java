/*
 * Logs a startup banner once Spring reports the application ready, then warns about missing JWT
 * secrets. Name and version come from ApplicationProperties, build time from BuildProperties and
 * the service descriptor from StatusService. StatusService is injected fully initialised, so its
 * @PostConstruct has already filled that descriptor. Nothing is changed here; all of the work is
 * logging.
 */
package com.bralera.tools.autoconfigure.bean;

import com.bralera.jwt.payload.dto.ServiceInfo;
import com.bralera.tools.autoconfigure.property.ApplicationProperties;
import com.bralera.tools.autoconfigure.property.JwtSecurityProperties;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.event.EventListener;

public class StartupService {

  private static final Logger logger = LogManager.getLogger(StartupService.class);

  /**
   * Captured once when the bean is constructed, so build times are rendered in the JVM default
   * zone as it stood at that moment.
   */
  private final ZoneId zoneId = ZoneId.systemDefault();

  private final ApplicationProperties applicationProperties;
  private final BuildProperties buildProperties;
  private final JwtSecurityProperties jwtSecurityProperties;

  private final StatusService statusService;

  /**
   * Default constructor
   *
   * @param applicationProperties     Application properties
   * @param buildProperties           Build properties
   * @param jwtSecurityProperties     JWT security properties
   * @param statusService             Service health and info
   */
  public StartupService(ApplicationProperties applicationProperties, BuildProperties buildProperties,
                        JwtSecurityProperties jwtSecurityProperties, StatusService statusService) {
    this.applicationProperties = applicationProperties;
    this.buildProperties = buildProperties;
    this.jwtSecurityProperties = jwtSecurityProperties;
    this.statusService = statusService;
  }

  /**
   * On startup service implementation
   */
  @EventListener(ApplicationReadyEvent.class)
  public void onStartup() {
    String applicationVersion = applicationProperties.getVersion();
    Instant buildTime = buildProperties.getTime();
    // The build time may be null, and then the literal text null is logged. Otherwise it is shown
    // as local time with no offset: an instant at 12:00 UTC in a UTC+2 zone prints as 14:00.
    String applicationBuildTime = buildTime == null ? "null" : LocalDateTime.ofInstant(buildTime, zoneId).toString();
    String applicationName = applicationProperties.getName();
    ServiceInfo serviceInfo = statusService.getServiceInfo();
    logger.info("{} {} built at {} started.", applicationName, applicationVersion, applicationBuildTime);
    // Logged as a single object, so the text comes from ServiceInfo's own string form.
    logger.info(serviceInfo);

    // security check
    if (jwtSecurityProperties == null) {
      logger.warn("Security properties have not configured yet.");
    } else {
      // check access token
      String accessTokenSecret = jwtSecurityProperties.getAccessTokenSecret();
      // StringUtils.isEmpty treats both null and the empty string as missing. Each secret is
      // checked on its own, so both warnings can appear.
      if (StringUtils.isEmpty(accessTokenSecret)) {
        logger.warn("Access token secret has not configured yet.");
      }
      String refreshTokenSecret = jwtSecurityProperties.getRefreshTokenSecret();
      if (StringUtils.isEmpty(refreshTokenSecret)) {
        logger.warn("Refresh token secret has not configured yet.");
      }
    }
  }
}
