/*
 * Builds a fresh DeviceUserDetails from one reactive HTTP request. Every field is read through
 * getValue, which picks the legacy or current header name by mode and applies the header's decode
 * and lower-case flags. The device id falls back to the MAC address, and both are normalized by
 * UniqueIdConverter. The device type is derived through a chain of fallbacks, and the language is
 * parsed last. A parse failure there is logged and leaves the language null.
 */
package com.bralera.tools.autoconfigure.bean.common.device;

import com.bralera.tms.api.device.v1.dto.DeviceUserDetails;
import com.bralera.tools.autoconfigure.bean.common.language.LanguageUtils;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class DeviceUserDetailsBuilder {

    private static final Logger logger = LogManager.getLogger(DeviceUserDetailsBuilder.class);

    private static final Charset defaultCharset = StandardCharsets.UTF_8;
    /**
     * Matches a percent escape with two hex digits, such as "%2F". Its presence decides whether
     * getValue runs another decode pass.
     */
    private static final Pattern encodedPattern = Pattern.compile("%\\p{XDigit}{2}");


    public DeviceUserDetails build(ServerHttpRequest request, DeviceInfoMode deviceInfoMode) {
        DeviceUserDetails deviceUserDetails = new DeviceUserDetails();

        String deviceUid = getValue(DeviceInfoHeader.DEVICE_UID_HEADER_NAME, request, deviceInfoMode);
        String macAddress = getValue(DeviceInfoHeader.MAC_ADDRESS_HEADER_NAME, request, deviceInfoMode);
        // An absent or empty device-uid takes the MAC instead. For example, mac-address
        // "AABBCCDDEEFF" is lower-cased to "aabbccddeeff", and both ids become "aa:bb:cc:dd:ee:ff"
        // after conversion.
        if (StringUtils.isEmpty(deviceUid)) {
            deviceUid = macAddress;
        }
        deviceUserDetails.setDeviceUid(UniqueIdConverter.convert(deviceUid));
        deviceUserDetails.setMacAddress(UniqueIdConverter.convert(macAddress));

        String authToken = getValue(DeviceInfoHeader.AUTH_TOKEN_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setAuthToken(authToken);
        // tokenProvided is only ever set to true here, and only for a non-empty token; otherwise
        // it is left untouched.
        if (StringUtils.isNotEmpty(authToken)) {
            deviceUserDetails.setTokenProvided(true);
        }
        String mediaToken = getValue(DeviceInfoHeader.MEDIA_TOKEN_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setMediaAccessToken(mediaToken);
        String activationToken = getValue(DeviceInfoHeader.ACTIVATION_TOKEN_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setActivationToken(activationToken);
        String profileUid = getValue(DeviceInfoHeader.PROFILE_UID_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setProfileUid(profileUid);
        String xCmUid = getValue(DeviceInfoHeader.X_CM_UID_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setXCmUid(xCmUid);

        String deviceOperationSystem = getValue(DeviceInfoHeader.DEVICE_OS_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceOperationSystem(deviceOperationSystem);

        String deviceFirmware = getValue(DeviceInfoHeader.DEVICE_FIRMWARE_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceFirmware(deviceFirmware);

        String udpxyAddress = getValue(DeviceInfoHeader.UDPXY_ADDRESS_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setUdpxyAddress(udpxyAddress);

        String useNatHeader = getValue(DeviceInfoHeader.DEVICE_USE_NAT_HEADER_NAME, request, deviceInfoMode);
        if (StringUtils.isNotEmpty(useNatHeader)) {
            // The check is exact and case-sensitive. In the other modes "TRUE" is lower-cased
            // first and counts as true. In legacy mode it is read raw from "iptv-device-use-nat"
            // and counts as false. An empty header leaves the field unset.
            deviceUserDetails.setDeviceUseNat(Arrays.asList("t", "1", "true", "yes").contains(useNatHeader));
        }

        String clientVersion = getValue(DeviceInfoHeader.CLIENT_VERSION_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setClientVersion(clientVersion);
        String clientType = getValue(DeviceInfoHeader.CLIENT_TYPE_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setClientType(clientType);

        String deviceDisplayName = getValue(DeviceInfoHeader.DEVICE_DISPLAY_NAME_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceDisplayName(deviceDisplayName);

        String deviceHostName = getValue(DeviceInfoHeader.DEVICE_HOST_NAME_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceHostName(deviceHostName);

        String deviceClass = getValue(DeviceInfoHeader.DEVICE_CLASS_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceClass(deviceClass);

        String deviceVendor = getValue(DeviceInfoHeader.DEVICE_VENDOR_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceVendor(deviceVendor);
        String deviceModel = getValue(DeviceInfoHeader.DEVICE_MODEL_HEADER_NAME, request, deviceInfoMode);
        deviceUserDetails.setDeviceModel(deviceModel);

        String deviceType = getValue(DeviceInfoHeader.DEVICE_TYPE_HEADER_NAME, request, deviceInfoMode);
        String tvipModel = getValue(DeviceInfoHeader.TVIP_MODEL_HEADER_NAME, request, deviceInfoMode);

        String deviceUserAgent = getValue(DeviceInfoHeader.USER_AGENT, request, deviceInfoMode);
        deviceUserDetails.setUserAgent(deviceUserAgent);

        // This provisional value is replaced by the fallback chain below.
        deviceUserDetails.setDeviceType(deviceType);
        deviceUserDetails.setTvipModel(tvipModel);

        // device type falls back to vendor__model, then to the TVIP model in provisioning mode
        if (StringUtils.isNotEmpty(deviceType)) {
            deviceUserDetails.setDeviceType(deviceType);
        } else if (StringUtils.isNotEmpty(deviceVendor) && StringUtils.isNotEmpty(deviceModel)) {
            // Vendor and model are already lower-cased, so "acme" and "x1" give "acme__x1".
            deviceType = deviceVendor + "__" + deviceModel;
            deviceUserDetails.setDeviceType(deviceType);
        } else if (deviceInfoMode == DeviceInfoMode.PROVISIONING && StringUtils.isNotEmpty(tvipModel)) {
            deviceUserDetails.setDeviceType(tvipModel);
        } else {
            // Reached when no device-type header is present, vendor and model are not both
            // present, and no usable TVIP model exists.
            deviceUserDetails.setDeviceType("unknown");
        }
        String languageCodeHeader = getValue(DeviceInfoHeader.ACCEPT_LANGUAGE_HEADER_NAME, request, deviceInfoMode);
        String languageCode = null;
        try {
            // The header may be absent, and any exception from formatting or parsing is caught,
            // leaving languageCode null.
            languageCode = LanguageUtils.parseLanguageCode(LanguageUtils.formatUnderscore(languageCodeHeader));
        } catch (Exception e) {
            logger.error("An error occurred while parsing language code for {}: {}.", languageCodeHeader, e);
        }
        deviceUserDetails.setLanguageCode(languageCode);

        return deviceUserDetails;
    }

    private String getValue(DeviceInfoHeader deviceInfoHeader, ServerHttpRequest request, DeviceInfoMode deviceInfoMode) {
        String deviceInfoHeaderLegacyValue = deviceInfoHeader.getLegacyValue();
        // The legacy branch returns the raw header with no decoding or lower-casing. It applies
        // only when this header defines a legacy name; otherwise the current name is read even in
        // legacy mode.
        if (deviceInfoMode == DeviceInfoMode.LEGACY_DEVICE_XMLRPC && StringUtils.isNotEmpty(deviceInfoHeaderLegacyValue)) {
            return getLegacyHeader(request, deviceInfoHeaderLegacyValue);
        }
        String deviceInfoHeaderValue = deviceInfoHeader.getValue();
        // getFirst takes only the first value when the header repeats, and gives null when it is
        // missing.
        String value = request.getHeaders().getFirst(deviceInfoHeaderValue);
        if (StringUtils.isNotEmpty(value) && deviceInfoHeader.isUrlEncoded()) {
            // decode up to three times to unwrap values that were encoded more than once
            for(int i = 0; i < 3; i++) {
                // For example, "a%25252F" becomes "a%252F", then "a%2F", then "a/". Each pass also
                // turns '+' into a space, so a pass runs only while an escape such as "%2F" is
                // left: "a%2Bb%25" decodes once, to "a+b%".
                value = URLDecoder.decode(value, defaultCharset);
                if (!encodedPattern.matcher(value).find()) {
                    break;
                }
            }
        }
        // Lower-casing runs after decoding, so escapes are already resolved before the value is
        // trimmed.
        if (StringUtils.isNotEmpty(value) && deviceInfoHeader.isLowerCase()) {
            value = value.trim().toLowerCase();
        }
        return value;
    }

    private String getLegacyHeader(ServerHttpRequest request, String headerName) {
        String value = request.getHeaders().getFirst(headerName);
        if (StringUtils.isEmpty(value)) {
            // Falls back to the underscore spelling: "iptv-device-mac" is retried as
            // "iptv_device_mac".
            value = request.getHeaders().getFirst(headerName.replace("-", "_"));
        }
        return value;
    }
}
