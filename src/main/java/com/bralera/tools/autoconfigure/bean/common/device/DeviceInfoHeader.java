/*
 * Lists the request headers that DeviceUserDetailsBuilder reads, with how each is fetched and
 * cleaned. The first string is the current header name. An optional second name is used instead in
 * LEGACY_DEVICE_XMLRPC mode. The flags make the builder URL-decode the value and trim and
 * lower-case it. parameterEnabled is false for every constant, since no constant passes a fifth
 * argument.
 */
package com.bralera.tools.autoconfigure.bean.common.device;

public enum DeviceInfoHeader {
    ACCEPT_LANGUAGE_HEADER_NAME("accept-language"),
    ACTIVATION_TOKEN_HEADER_NAME("activation-token"),
    /**
     * In legacy mode the token is read only from "legacy-auth-token", even when "auth-token" is
     * also sent.
     */
    AUTH_TOKEN_HEADER_NAME("auth-token", "legacy-auth-token"),
    AUTHORIZATION_HEADER_NAME("authorization"),
    MEDIA_TOKEN_HEADER_NAME("media-token"),
    DEVICE_UID_HEADER_NAME("device-uid"),
    /**
     * Lower-cased but not URL-decoded. In legacy mode the value from "iptv-device-mac" is returned
     * raw, so the lower-case flag does not apply there.
     */
    MAC_ADDRESS_HEADER_NAME("mac-address", "iptv-device-mac", false, true),
    X_CM_UID_HEADER_NAME("x-cm-uid"),
    DEVICE_TYPE_HEADER_NAME("device-type", "iptv-device-type"),
    /**
     * A null legacy name means "device-class" is read in every mode, decoded and lower-cased.
     */
    DEVICE_CLASS_HEADER_NAME("device-class", null, true, true),
    DEVICE_DISPLAY_NAME_HEADER_NAME("device-display-name", null, true),
    DEVICE_HOST_NAME_HEADER_NAME("device-host-name", null, true),
    DEVICE_VENDOR_HEADER_NAME("device-vendor", null, true, true),
    DEVICE_MODEL_HEADER_NAME("device-model", null, true, true),
    DEVICE_OS_HEADER_NAME("device-os", "iptv-device-os"),
    DEVICE_FIRMWARE_HEADER_NAME("device-firmware", "iptv-device-fw-version"),
    PROFILE_UID_HEADER_NAME("profile-uid"),
    TVIP_MODEL_HEADER_NAME("tvip-model"),
    CLIENT_TYPE_HEADER_NAME("client-type", null, true, true),
    CLIENT_VERSION_HEADER_NAME("client-version"),
    UDPXY_ADDRESS_HEADER_NAME("udpxy-address", "iptv-device-udpxy-addr"),
    DEVICE_USE_NAT_HEADER_NAME("device-use-nat", "iptv-device-use-nat", false, true),
    /**
     * The user agent is decoded up to three times and lower-cased, so comparisons downstream see
     * one canonical form.
     */
    USER_AGENT("user-agent", null, true, true);

    private String value;
    private String legacyValue;

    DeviceInfoHeader(String value) {
        this(value, null, false, false);
    }

    DeviceInfoHeader(String value, String legacyValue) {
        this(value, legacyValue, false, false);
    }

    DeviceInfoHeader(String value, String legacyValue, boolean urlEncoded) {
        this(value, legacyValue, urlEncoded, false);
    }

    /**
     * Every shorter constructor chains down here, filling the omitted flags with false.
     */
    DeviceInfoHeader(String value, String legacyValue, boolean urlEncoded, boolean lowerCase) {
        this(value, legacyValue, urlEncoded, lowerCase, false);
    }

    DeviceInfoHeader(String value, String legacyValue, boolean urlEncoded, boolean lowerCase, boolean parameterEnabled) {
        this.value = value;
        this.legacyValue = legacyValue;
        this.urlEncoded = urlEncoded;
        this.lowerCase = lowerCase;
        this.parameterEnabled = parameterEnabled;
    }

    /**
     * These initializers run before the constructor body, which then overwrites them. The "=
     * false" defaults therefore never decide a constant's flags.
     */
    private boolean urlEncoded = false;
    private boolean lowerCase = false;
    private boolean parameterEnabled = false;


    public String getValue() {
        return value;
    }

    public String getLegacyValue() {
        return legacyValue;
    }

    public boolean isUrlEncoded() {
        return urlEncoded;
    }

    public boolean isLowerCase() {
        return lowerCase;
    }

    public boolean isParameterEnabled() {
        return parameterEnabled;
    }
}
