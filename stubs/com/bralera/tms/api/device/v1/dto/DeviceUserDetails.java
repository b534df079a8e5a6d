// Stand-in for the maker's TMS API library (com.bralera.tms): only the members this library calls.
package com.bralera.tms.api.device.v1.dto;

import com.bralera.jwt.util.CustomUserDetails;

/**
 * What a device tells about itself in its request headers.
 */
public class DeviceUserDetails extends CustomUserDetails {

    private String deviceUid;
    private String macAddress;
    private String authToken;
    private boolean tokenProvided;
    private String mediaAccessToken;
    private String activationToken;
    private String xCmUid;
    private String deviceFirmware;
    private String udpxyAddress;
    private Boolean deviceUseNat;
    private String clientVersion;
    private String clientType;
    private String deviceDisplayName;
    private String deviceHostName;
    private String deviceClass;
    private String deviceVendor;
    private String deviceModel;
    private String deviceType;
    private String tvipModel;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isTokenProvided() {
        return tokenProvided;
    }

    public void setTokenProvided(boolean tokenProvided) {
        this.tokenProvided = tokenProvided;
    }

    public String getMediaAccessToken() {
        return mediaAccessToken;
    }

    public void setMediaAccessToken(String mediaAccessToken) {
        this.mediaAccessToken = mediaAccessToken;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public String getXCmUid() {
        return xCmUid;
    }

    public void setXCmUid(String xCmUid) {
        this.xCmUid = xCmUid;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public String getUdpxyAddress() {
        return udpxyAddress;
    }

    public void setUdpxyAddress(String udpxyAddress) {
        this.udpxyAddress = udpxyAddress;
    }

    public Boolean getDeviceUseNat() {
        return deviceUseNat;
    }

    public void setDeviceUseNat(Boolean deviceUseNat) {
        this.deviceUseNat = deviceUseNat;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }

    public String getDeviceHostName() {
        return deviceHostName;
    }

    public void setDeviceHostName(String deviceHostName) {
        this.deviceHostName = deviceHostName;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getTvipModel() {
        return tvipModel;
    }

    public void setTvipModel(String tvipModel) {
        this.tvipModel = tvipModel;
    }
}
