package com.bralera.tools.autoconfigure.bean.state.device;

/**
 * Device connection states; OFFLINE is described as the default after creation.
 */
public enum DeviceState {

    OFFLINE,
    //Default device state after creation
    ONLINE,
    //On successful authentication
    WEB_SOCKET_MODE,
    //Full duplex connection
    HTTP_POOLING_MODE,
    //http pooling only or limited initial
    TEMPORARY_BLOCKED,
    //Account is over the limit
    DISCONNECTED;
    //After N days device has not connected

}
