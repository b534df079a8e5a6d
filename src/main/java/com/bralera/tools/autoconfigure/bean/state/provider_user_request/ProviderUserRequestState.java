package com.bralera.tools.autoconfigure.bean.state.provider_user_request;

/**
 * Provider user request states; each constant's note sits on the line below it.
 */
public enum ProviderUserRequestState {

    WAITING,
    //Default state
    CONFIRMED,
    //Confirmed
    DECLINED;
    //Declined

}
