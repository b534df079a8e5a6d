package com.bralera.tools.autoconfigure.bean.state.device;

/**
 * Device connection events; each note sits below its constant, and some name the resulting
 * DeviceState.
 */
public enum DeviceStateEvent {

    DEVICE_CONNECTED,
    //On successful auth
    WEB_SOCKET_CONNECTED,
    //Move to WEB_SOCKET_MODE state only if account is still in LIMIT
    WEB_SOCKET_DISCONNECTED,
    //Move to ONLINE state if expired timestamp
    HTTP_POOLING_USED,
    //Heartbeat on device
    TIMEOUT,
    //From web socket
    DEVICE_LIMIT_EXCEEDED,
    //Move from ONLINE -> TEMPORARY_BLOCKED and maybe inform
    DEVICE_DISCONNECTED;
    //Sending system message

}
