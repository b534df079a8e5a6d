/*
 * Defines the token format shared by generator and verifier: createToken yields
 * "--tms-rnd--:<md5>:<hex time>", where the MD5 covers content name, key, IP and that same hex
 * time, concatenated in that order.
 */
package com.bralera.tools.autoconfigure.bean.flussonic.secure;

import org.apache.commons.codec.digest.DigestUtils;

public interface SecureTokenProcessable {

  String delimiter = ":";

  String user_value_template = "--tms-rnd--" + delimiter;

  default String createToken(final String secretKey,
                             final String contentName, final String ipAddress) {
    // Current milliseconds in hex, so 255 ms would give "ff"; the verifier reads it back for its
    // age check.
    String hexToken = Long.toString(System.currentTimeMillis(), 16);
    String secretPart = makeSecretPart(secretKey, contentName, ipAddress, hexToken);
    return user_value_template + digest(secretPart) + delimiter + hexToken;
  }

  default String digest(final String secretPart) {
    return DigestUtils.md5Hex(secretPart);
  }

  default String makeSecretPart(final String secretKey, final String contentName, final String ipAddress, final String startTime) {
    return contentName + secretKey + ipAddress + startTime;
  }

}
