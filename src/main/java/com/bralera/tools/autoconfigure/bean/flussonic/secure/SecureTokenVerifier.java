/*
 * Checks tokens made by createToken. It splits on the colon and takes the last part as the hex
 * creation time, then rejects tokens older than the TTL. For the rest it recomputes the digest
 * from the same key, content and IP and compares it with the part before the time.
 */
package com.bralera.tools.autoconfigure.bean.flussonic.secure;

import com.bralera.tools.autoconfigure.property.FlussonicSecretProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SecureTokenVerifier implements SecureTokenProcessable {

  private static final Logger logger = LogManager.getLogger(SecureTokenVerifier.class);

  private final FlussonicSecretProperties flussonicSecretProperties;

  public SecureTokenVerifier(FlussonicSecretProperties flussonicSecretProperties) {
    this.flussonicSecretProperties = flussonicSecretProperties;
  }

  public boolean isTokenValid(String token, String contentName, String clientIpAddress) {
    String[] parts = token.split(delimiter);
    boolean isValid = false;
    // Two parts mean digest:time, while three parts carry a leading prefix that is not compared;
    // any other count is invalid.
    if (parts.length == 2) {
      String startTime = parts[1];
      // A time part that is not hex throws NumberFormatException to the caller.
      long startTimestamp = Long.valueOf(startTime, 16);
      long currentTimestamp = System.currentTimeMillis();
      // getTtl is multiplied by 1000, so it is in seconds while the timestamps are in
      // milliseconds; expired tokens return false without a log entry.
      if (currentTimestamp - startTimestamp > flussonicSecretProperties.getTtl() * 1000) {
        return false;
      }
      String secretPart = makeSecretPart(flussonicSecretProperties.getKey(), contentName, clientIpAddress, startTime);
      isValid = digestMatches(secretPart, parts[0]);
    } else if (parts.length == 3) {
      String startTime = parts[2];
      long startTimestamp = Long.valueOf(startTime, 16);
      long currentTimestamp = System.currentTimeMillis();
      if (currentTimestamp - startTimestamp > flussonicSecretProperties.getTtl() * 1000) {
        return false;
      }
      String secretPart = makeSecretPart(flussonicSecretProperties.getKey(), contentName, clientIpAddress, startTime);
      isValid = digestMatches(secretPart, parts[1]);
    }
    if (isValid) {
      logger.debug("Flussonic auth: {} considered as valid for {}.", contentName, clientIpAddress);
      return true;
    } else {
      logger.warn("Flussonic auth: token for {} access considered as invalid for {}.", contentName, clientIpAddress);
    }
    return false;
  }

  /**
   * MessageDigest.isEqual compares the whole byte arrays in time that does not depend on where
   * they first differ; the digest is lowercase hex, so an uppercase token part fails.
   */
  private boolean digestMatches(final String secretPart, final String expected) {
    return MessageDigest.isEqual(digest(secretPart).getBytes(StandardCharsets.UTF_8),
        expected.getBytes(StandardCharsets.UTF_8));
  }

}
