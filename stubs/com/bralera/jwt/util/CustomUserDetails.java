// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.util;

/**
 * Request metadata attached to an authentication as its details.
 */
public class CustomUserDetails {

    private String requestId;
    private String remoteAddress;
    private String realm;
    private String schema;
    private String profileUid;
    private String host;
    private String languageCode;
    private String userAgent;
    private String deviceOperationSystem;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getProfileUid() {
        return profileUid;
    }

    public void setProfileUid(String profileUid) {
        this.profileUid = profileUid;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getDeviceOperationSystem() {
        return deviceOperationSystem;
    }

    public void setDeviceOperationSystem(String deviceOperationSystem) {
        this.deviceOperationSystem = deviceOperationSystem;
    }
}
