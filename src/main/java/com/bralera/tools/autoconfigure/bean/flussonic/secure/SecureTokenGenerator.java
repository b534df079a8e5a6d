/*
 * Appends a signed "token" query parameter to stream URLs, built from the configured secret key,
 * the content name and the client IP. It inherits UrlValidator to check the URL first but relaxes
 * the path check.
 */
package com.bralera.tools.autoconfigure.bean.flussonic.secure;

import com.bralera.tools.autoconfigure.property.FlussonicSecretProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.UriComponentsBuilder;

public class SecureTokenGenerator extends UrlValidator implements SecureTokenProcessable {

  private static final Logger logger = LogManager.getLogger(SecureTokenGenerator.class);

  private final FlussonicSecretProperties flussonicSecretProperties;

  public SecureTokenGenerator(FlussonicSecretProperties flussonicSecretProperties) {
    this.flussonicSecretProperties = flussonicSecretProperties;
  }

  /**
   * Path problems are only logged, so only the remaining URL checks can reject a URL.
   */
  @Override
  protected boolean isValidPath(final String path) {
    if (!super.isValidPath(path)) {
      logger.warn("Possible badly formed path: {}.", path);
    }
    return true;
  }

  /**
   * An empty URL gives null; an invalid URL or a missing content name or IP is logged and returns
   * the URL unmodified, never throwing.
   */
  public String addSecureToken(String url, String contentName, String clientIpAddress) {
    if (StringUtils.isEmpty(url)) {
      return null;
    }
    if (!isValid(url)) {
      logger.error("Bad input URL of {} for {}: {}.", contentName, clientIpAddress, url);
      return url;
    }
    if (StringUtils.isEmpty(contentName) || StringUtils.isEmpty(clientIpAddress)) {
      logger.error("Bad parameters to tokenize {}: content {}, IP address {}.", url, contentName, clientIpAddress);
      return url;
    } else {
      // Any query the URL already has is kept, and the token is added as one more parameter.
      return UriComponentsBuilder.fromHttpUrl(url)
          .queryParam("token", createToken(flussonicSecretProperties.getKey(), contentName, clientIpAddress))
          .build()
          .toString();
    }
  }

}
