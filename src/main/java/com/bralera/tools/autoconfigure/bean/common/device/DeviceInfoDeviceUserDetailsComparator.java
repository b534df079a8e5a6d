/*
 * Decides whether the device description in an authentication's payload matches the details of the
 * device user it is paired with. doMatch casts the payload to DeviceInfo and the details to
 * DeviceUserDetails. It first folds client version and language into one flag, then compares
 * client type and device type in four branches, chosen by whether the payload has device type
 * class info and client type info. Any exception thrown on the way, such as a failed cast or a
 * null payload, is logged and gives false.
 */
package com.bralera.tools.autoconfigure.bean.common.device;

import com.bralera.jwt.authentication.DeviceAuthentication;
import com.bralera.jwt.payload.dto.ClientTypeInfo;
import com.bralera.jwt.payload.dto.DeviceInfo;
import com.bralera.jwt.payload.dto.DeviceTypeInfo;
import com.bralera.tms.api.device.v1.dto.DeviceUserDetails;
import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.util.Comparator;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceInfoDeviceUserDetailsComparator implements Comparator<DeviceInfo> {
    private static final Logger logger = LogManager.getLogger(DeviceInfoDeviceUserDetailsComparator.class);

    public static boolean doMatch(DeviceAuthentication deviceAuthentication) {

        try {
            DeviceInfo deviceInfo = (DeviceInfo) deviceAuthentication.getPayload();
            DeviceUserDetails deviceUserDetails = (DeviceUserDetails) deviceAuthentication.getDetails();

            ClientTypeInfo clientTypeInfo = deviceInfo.getClientTypeInfo();
            DeviceTypeInfo deviceTypeInfo = deviceInfo.getDeviceTypeInfo();

            // The four null flags pick the version rule. When both versions are null, only the
            // languages matter, and Objects.equals treats two null languages as equal.
            boolean infoVersionNull = (deviceInfo.getClientVersion() == null);
            boolean detailsVersionNull = (deviceUserDetails.getClientVersion() == null);
            boolean infoLanguageNull = (deviceInfo.getLanguageCode() == null);
            boolean detailsLanguageNull = (deviceUserDetails.getLanguageCode() == null);
            boolean versionsMatch;
            if (infoVersionNull && detailsVersionNull) {
                versionsMatch = ((infoLanguageNull && detailsLanguageNull) || Objects.equals(deviceInfo.getLanguageCode(), deviceUserDetails.getLanguageCode()));
            } else {
                // A null payload version with a non-null details version gives false. Otherwise
                // the versions must be equal and the languages equal by Objects.equals. For
                // example, "2.1"/"en" against "2.1"/"en" matches, but "2.1"/"en" against
                // "2.1"/null does not.
                versionsMatch = (!infoVersionNull &&
                        deviceInfo.getClientVersion().equals(deviceUserDetails.getClientVersion()) &&
                        Objects.equals(deviceInfo.getLanguageCode(), deviceUserDetails.getLanguageCode()));
            }

            if (deviceTypeInfo != null && deviceTypeInfo.getDeviceTypeClassInfo() != null) {
                if (clientTypeInfo == null) {
                    boolean deviceTypeNameNull = (deviceTypeInfo.getDeviceTypeClassInfo().getName() == null);
                    boolean deviceTypeNull = (deviceUserDetails.getDeviceType() == null);
                    // Without a client type in the payload, the details must also carry no client
                    // type.
                    if (deviceTypeNameNull && deviceTypeNull) {
                        // A payload with no class name matches details that carry neither a device
                        // type nor a client type.
                        return (versionsMatch && (deviceUserDetails.getClientType() == null));
                    } else {
                        // A payload with no class name gives false when the details carry a device
                        // type such as "stb".
                        return versionsMatch && (deviceUserDetails.getClientType() == null) && !deviceTypeNameNull &&
                                deviceTypeInfo.getDeviceTypeClassInfo().getName().equals(deviceUserDetails.getDeviceType());
                    }
                } else {
                    // With both types present, the names are compared null-tolerantly: null
                    // against null counts as equal.
                    return versionsMatch &&
                            Objects.equals(clientTypeInfo.getName(), deviceUserDetails.getClientType()) &&
                            Objects.equals(deviceTypeInfo.getDeviceTypeClassInfo().getName(), deviceUserDetails.getDeviceType());
                }
            } else {
                // Without device type class info, the details must carry no device type in either
                // branch below.
                if (clientTypeInfo == null) {
                    return (versionsMatch
                            && (deviceUserDetails.getClientType() == null)
                            && (deviceUserDetails.getDeviceType() == null));
                } else {
                    boolean clientTypeNameNull = (clientTypeInfo.getName() == null);
                    boolean clientTypeNull = (deviceUserDetails.getClientType() == null);
                    if (clientTypeNameNull && clientTypeNull) {
                        return (versionsMatch && (deviceUserDetails.getDeviceType() == null));
                    } else {
                        // The payload's client type name must be non-null and equal to the
                        // details' client type.
                        return (!clientTypeNameNull
                                && clientTypeInfo.getName().equals(deviceUserDetails.getClientType())
                                && versionsMatch
                                && (deviceUserDetails.getDeviceType() == null));
                    }
                }
            }
        } catch (Exception e) {
            // Returning false makes any failure count as a mismatch instead of propagating to the
            // caller.
            logger.error("Error during device info comparison: {}.", ExceptionTokenizer.stringifyStackTrace(e));
            return false;
        }
    }

    @Override
    public int compare(DeviceInfo o1, DeviceInfo o2) {
        // not implemented
        return 0;
    }
}
