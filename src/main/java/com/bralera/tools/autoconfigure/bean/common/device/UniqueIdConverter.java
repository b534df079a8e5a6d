package com.bralera.tools.autoconfigure.bean.common.device;

import org.apache.commons.lang3.StringUtils;

public class UniqueIdConverter {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
                                              'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Normalizes a device id to a lower-case colon-separated MAC address when it looks like one.
     *
     * @param uniqueId device id
     * @return the normalized MAC address, or the trimmed id if it is not a MAC address
     */
    public static String convert(String uniqueId) {
        if (StringUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }
        uniqueId = uniqueId.trim();
        String mac = null;
        // Only lengths 12, 14 and 17 are tried: plain hex, dot-separated, and colon- or
        // dash-separated. Any other length returns the trimmed id unchanged.
        switch (uniqueId.length()) {
            case 12:
                mac = getMacFromString(uniqueId);
                break;
            case 14:
                mac = getMacFromString(uniqueId, '.');
                break;
            case 17:
                mac = getMacFrom17String(uniqueId);
        }

        return mac == null ? uniqueId : mac;
    }

    private static String getMacFrom17String(String id) {
        String macString = getMacFromString(id, ':');
        if (macString != null)
            return macString;

        // Mixed delimiters fail both passes, for example "aa:bb-cc:dd:ee:ff".
        return getMacFromString(id, '-');
    }

    private static String getMacFromString(String id, char... allowedDelimiters) {
        int hexFoundCount = 0;
        StringBuilder builder = new StringBuilder();
        for (char symbol : id.toCharArray()) {
            boolean isHexDigit = false;
            for (char hexDigit : HEX_DIGITS) {
                if (symbol == hexDigit) {
                    builder.append(symbol);
                    isHexDigit = true;
                    hexFoundCount++;
                    // After the twelfth digit the builder already holds 17 characters, so no
                    // trailing colon is added.
                    if (hexFoundCount % 2 == 0 && builder.length() < 17) {
                        //add mac address delimiter every 2 digits
                        builder.append(':');
                    }
                    break;
                }
            }
            if (!isHexDigit) {
                //symbol is not a hex digit, check whether it is allowed delimiter
                boolean isValidDelimiter = false;
                for (char allowedDelimiter : allowedDelimiters) {
                    if (symbol == allowedDelimiter) {
                        isValidDelimiter = true;
                        break;
                    }
                }
                // Delimiter positions are not checked; only the allowed characters and the hex
                // digit count decide.
                if (!isValidDelimiter) {
                    //symbol is neither hexdigit nor allowed delimiter
                    return null;
                }
            }
        }
        // For example, "AABB.CCDD.EEFF" gives "aa:bb:cc:dd:ee:ff".
        String mac = builder.toString();
        mac = mac.toLowerCase();

        //valid MAC address has 12 hex digits with delimiters between pairs, 17 characters in total
        return mac.length() == 17 ? mac : null;
    }
}
