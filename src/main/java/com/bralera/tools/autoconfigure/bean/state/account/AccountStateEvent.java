package com.bralera.tools.autoconfigure.bean.state.account;

/**
 * Account state events; each constant's note sits on the line below it.
 */
public enum AccountStateEvent {

    DISABLED,
    //On refund or provider decision
    ENABLED,
    //After Refund issue
    DELETED;
    //Payment issue or Admin

}
