// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.payload.dto;

/**
 * The type of a device, with the class it belongs to.
 */
public class DeviceTypeInfo {

    private DeviceTypeClassInfo deviceTypeClassInfo;

    public DeviceTypeClassInfo getDeviceTypeClassInfo() {
        return deviceTypeClassInfo;
    }

    public void setDeviceTypeClassInfo(DeviceTypeClassInfo deviceTypeClassInfo) {
        this.deviceTypeClassInfo = deviceTypeClassInfo;
    }
}
