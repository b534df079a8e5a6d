package com.bralera.tools.autoconfigure.bean.state.activation;

/**
 * Activation stages, in order from creation to approval by both parties.
 */
public enum ActivationState {

    INITIAL, //Created no action from provider or mobile operator
    ACTIVATED, //Activated by provider, no Mobile operator approve so far
    REGISTERED; //Both Activated by provider and approved by Mobile operator

}
