/*
 * Returns the first value of the profile UID request header named by DeviceInfoHeader, or null
 * when it is absent. getOrEmpty yields an empty list rather than null for a missing header.
 */
package com.bralera.tools.autoconfigure.bean.network;

import com.bralera.tools.autoconfigure.bean.common.device.DeviceInfoHeader;

import java.util.List;

import org.springframework.http.server.reactive.ServerHttpRequest;

public class ProfileUidResolver {

    public static String fetchProfileUid(ServerHttpRequest serverHttpRequest) {
        List<String> profileUids = serverHttpRequest.getHeaders().getOrEmpty(DeviceInfoHeader.PROFILE_UID_HEADER_NAME.getValue());
        if (!profileUids.isEmpty()) {
            return profileUids.get(0);
        }
        return null;
    }
}
