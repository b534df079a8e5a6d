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

    /**
     * Decides whether the DeviceInfo payload and the DeviceUserDetails of an authentication
     * describe the same client by client version, language code, client type and device type name.
     * Any exception is logged and gives false, such as a ClassCastException when the payload or
     * details are of another type.
     */
    public static boolean doMatch(DeviceAuthentication deviceAuthentication) {

        try {
            DeviceInfo o1 = (DeviceInfo) deviceAuthentication.getPayload();
            DeviceUserDetails o2 = (DeviceUserDetails) deviceAuthentication.getDetails();

            ClientTypeInfo clientTypeInfo = o1.getClientTypeInfo();
            DeviceTypeInfo deviceTypeInfo = o1.getDeviceTypeInfo();

            boolean o1VersionNull = (o1.getClientVersion() == null);
            boolean o2VersionNull = (o2.getClientVersion() == null);
            boolean o1LanguageNull = (o1.getLanguageCode() == null);
            boolean o2LanguageNull = (o2.getLanguageCode() == null);
            boolean versionsMatch;
            // With no version on either side, only the language codes must be equal; two null
            // codes count as equal.
            if (o1VersionNull && o2VersionNull) {
                versionsMatch = ((o1LanguageNull && o2LanguageNull) || Objects.equals(o1.getLanguageCode(), o2.getLanguageCode()));
            } else {
                // A version present on only one side never matches.
                versionsMatch = (!o1VersionNull &&
                        o1.getClientVersion().equals(o2.getClientVersion()) &&
                        Objects.equals(o1.getLanguageCode(), o2.getLanguageCode()));
            }

            if (deviceTypeInfo != null && deviceTypeInfo.getDeviceTypeClassInfo() != null) {
                if (clientTypeInfo == null) {
                    boolean deviceTypeNameNull = (deviceTypeInfo.getDeviceTypeClassInfo().getName() == null);
                    boolean deviceTypeNull = (o2.getDeviceType() == null);
                    // Without a client type in the payload, the details must also carry no client
                    // type.
                    if (deviceTypeNameNull && deviceTypeNull) {
                        return (versionsMatch && (o2.getClientType() == null));
                    } else {
                        return versionsMatch && (o2.getClientType() == null) && !deviceTypeNameNull &&
                                deviceTypeInfo.getDeviceTypeClassInfo().getName().equals(o2.getDeviceType());
                    }
                } else {
                    // Null names on both sides count as equal here.
                    return versionsMatch &&
                            Objects.equals(clientTypeInfo.getName(), o2.getClientType()) &&
                            Objects.equals(deviceTypeInfo.getDeviceTypeClassInfo().getName(), o2.getDeviceType());
                }
            } else {
                // Without device type class info, the details must carry no device type at all.
                if (clientTypeInfo == null) {
                    return (versionsMatch
                            && (o2.getClientType() == null)
                            && (o2.getDeviceType() == null));
                } else {
                    boolean clientTypeNameNull = (clientTypeInfo.getName() == null);
                    boolean clientTypeNull = (o2.getClientType() == null);
                    if (clientTypeNameNull && clientTypeNull) {
                        return (versionsMatch && (o2.getDeviceType() == null));
                    } else {
                        return (!clientTypeNameNull
                                && clientTypeInfo.getName().equals(o2.getClientType())
                                && versionsMatch
                                && (o2.getDeviceType() == null));
                    }
                }
            }
        } catch (Exception e) {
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
