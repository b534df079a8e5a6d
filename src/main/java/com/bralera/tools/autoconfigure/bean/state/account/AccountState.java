package com.bralera.tools.autoconfigure.bean.state.account;

/**
 * Account lifecycle states; each constant's note sits on the line below it.
 */
public enum AccountState {

    EMPTY,
    //Only account (can not work)
    ENABLED,
    //normal operational mode
    DISABLED,
    //problem with account payment for example
    DELETED;
    //only for admins

}
