// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.payload.dto;

/**
 * The device a device token was issued for.
 */
public class DeviceInfo {

    private Integer id;
    private String uniqueId;
    private boolean authorized;
    private String clientVersion;
    private String languageCode;
    private AccountInfo accountInfo;
    private ProviderInfo providerInfo;
    private ClientTypeInfo clientTypeInfo;
    private DeviceTypeInfo deviceTypeInfo;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public void setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    public ClientTypeInfo getClientTypeInfo() {
        return clientTypeInfo;
    }

    public void setClientTypeInfo(ClientTypeInfo clientTypeInfo) {
        this.clientTypeInfo = clientTypeInfo;
    }

    public DeviceTypeInfo getDeviceTypeInfo() {
        return deviceTypeInfo;
    }

    public void setDeviceTypeInfo(DeviceTypeInfo deviceTypeInfo) {
        this.deviceTypeInfo = deviceTypeInfo;
    }
}
