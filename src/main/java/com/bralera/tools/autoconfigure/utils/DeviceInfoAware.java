/*
 * Default helpers that read ids and provider data from a DeviceInfo, with null returned whenever
 * nothing qualifies. Account data is used only when the account is enabled and the device is
 * authorized, which applies in accountId and in regionTagId's first step. Provider lookups let the
 * account's provider override the device's own.
 */
package com.bralera.tools.autoconfigure.utils;

import com.bralera.jwt.payload.dto.AccountInfo;
import com.bralera.jwt.payload.dto.DeviceInfo;
import com.bralera.jwt.payload.dto.ProviderInfo;

import java.util.Objects;

public interface DeviceInfoAware {

    /**
     * Returns null when the account is absent or disabled, or when the device is not authorized.
     */
    default Integer accountId(DeviceInfo deviceInfo) {
        AccountInfo accountInfo = deviceInfo.getAccountInfo();
        if (Objects.nonNull(accountInfo) && accountInfo.isEnabled() && deviceInfo.isAuthorized()) {
            return accountInfo.getId();
        }
        return null;
    }

    /**
     * A null deviceInfo yields null here and in deviceUniqueId.
     */
    default Integer deviceId(DeviceInfo deviceInfo) {
        if (!Objects.isNull(deviceInfo)) {
            return deviceInfo.getId();
        }
        return null;
    }

    default String deviceUniqueId(DeviceInfo deviceInfo) {
        if (!Objects.isNull(deviceInfo)) {
            return deviceInfo.getUniqueId();
        }
        return null;
    }

    /**
     * An enabled account provider overrides an enabled device provider, while a disabled account
     * provider leaves the device's in place. For example, device provider 7 enabled and account
     * provider 9 disabled gives 7.
     */
    default Integer providerId(DeviceInfo deviceInfo) {
        if (!Objects.isNull(deviceInfo)) {
            ProviderInfo providerInfo = null;
            // Consider ProviderInfo of Device
            ProviderInfo deviceProviderInfo = deviceInfo.getProviderInfo();
            if (Objects.nonNull(deviceProviderInfo) && deviceProviderInfo.isEnabled()) {
                providerInfo = deviceProviderInfo;
            }
            // Let ProviderInfo of Account override the ProviderInfo of Device if any
            AccountInfo accountInfo = deviceInfo.getAccountInfo();
            if (Objects.nonNull(accountInfo)) {
                ProviderInfo accountProviderInfo = accountInfo.getProviderInfo();
                if (Objects.nonNull(accountProviderInfo) && accountProviderInfo.isEnabled()) {
                    providerInfo = accountProviderInfo;
                }
            }
            // Finalized
            if (!Objects.isNull(providerInfo)) {
                return providerInfo.getId();
            }
        }
        return null;
    }

    /**
     * The fallback order is the account's own tag, then its provider's tag, then the device
     * provider's tag; no provider's enabled flag is checked. For example, account tag null and
     * account provider tag 3 gives 3.
     */
    default Integer regionTagId(DeviceInfo deviceInfo) {
        Integer regionTagId = null;
        AccountInfo accountInfo = deviceInfo.getAccountInfo();
        if (Objects.nonNull(accountInfo) && accountInfo.isEnabled() && deviceInfo.isAuthorized()) {
            regionTagId = accountInfo.getRegionTagId();
            if (Objects.isNull(regionTagId)) {
                ProviderInfo accountProviderInfo = accountInfo.getProviderInfo();
                if (Objects.nonNull(accountProviderInfo)) {
                    regionTagId = accountProviderInfo.getRegionTagId();
                }
            }
        }
        if (Objects.isNull(regionTagId)) {
            ProviderInfo providerInfo = deviceInfo.getProviderInfo();
            if (Objects.nonNull(providerInfo)) {
                regionTagId = providerInfo.getRegionTagId();
            }
        }
        return regionTagId;
    }

    /**
     * Unlike providerId, this ignores enabled flags and authorization: any non-null account
     * provider replaces the device's, so the result can be disabled or null.
     */
    default ProviderInfo providerInfo(DeviceInfo deviceInfo) {
        ProviderInfo providerInfo = deviceInfo.getProviderInfo();
        AccountInfo accountInfo = deviceInfo.getAccountInfo();
        if (Objects.nonNull(accountInfo)) {
            if (Objects.nonNull(accountInfo.getProviderInfo())) {
                providerInfo = accountInfo.getProviderInfo();
            }
        }
        return providerInfo;
    }
}
