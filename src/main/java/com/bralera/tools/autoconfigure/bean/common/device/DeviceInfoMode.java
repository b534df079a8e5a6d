package com.bralera.tools.autoconfigure.bean.common.device;

/**
 * Chooses how DeviceUserDetailsBuilder picks header names and derives the device type.
 */
public enum DeviceInfoMode {
    /**
     * Legacy XML-RPC devices: headers are read by their legacy names where one is defined.
     */
    LEGACY_DEVICE_XMLRPC,
    /**
     * Devices using the TVIP API headers.
     */
    TVIPAPI,
    /**
     * Provisioning requests: the tvip-model header may serve as the device type.
     */
    PROVISIONING;
}
