package com.bralera.tools.autoconfigure.bean.state.provider_user_request;

/**
 * Provider user request events; each constant's note sits below it.
 */
public enum ProviderUserRequestStateEvent {

    APPROVE,
    //Provider approves either phone number or user credentials
    TIMEOUT;
    //Reject on Timeout

}
