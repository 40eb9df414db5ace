/*
 * Serialized through @JsonProperty on the private field; the no-argument constructor leaves
 * makeDefault false.
 */
package com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Configuration part of an added payment method: whether it becomes the customer's default.
 */
public class AbstractConfiguration {

    @JsonProperty
    private boolean makeDefault;

    public AbstractConfiguration() {}

    public AbstractConfiguration(boolean makeDefault) {
        this.makeDefault = makeDefault;
    }
}
