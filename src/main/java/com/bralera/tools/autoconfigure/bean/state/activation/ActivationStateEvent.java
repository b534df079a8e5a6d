package com.bralera.tools.autoconfigure.bean.state.activation;

/**
 * Activation events; CANCELLED is described as returning to the initial state.
 */
public enum ActivationStateEvent {

    APPROVED, //Mobile provider approve the device
    REGISTERED, //Provider Activate the device
    CANCELLED; //Both Cancel and get way to the initial state

}
