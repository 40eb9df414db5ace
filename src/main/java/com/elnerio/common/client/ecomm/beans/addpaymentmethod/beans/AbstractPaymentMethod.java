/*
 * Holds a payment method to be sent as JSON: a configuration, the card details and a type string,
 * each written by Jackson through @JsonProperty. Subclasses fill all three through the
 * three-argument constructor, while the no-argument constructor and setters let Jackson or callers
 * build an instance field by field.
 */
package com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AbstractPaymentMethod {

    @JsonProperty
    private AbstractConfiguration configuration;

    @JsonProperty
    private AbstractAddPaymentMethodDetails paymentMethodDetails;

    @JsonProperty
    private String paymentMethodType;

    public AbstractPaymentMethod(){}

    /**
     * Stores the three parts as given, with no null checks; both subclasses shown pass
     * "CreditCard" as the type.
     */
    public AbstractPaymentMethod(AbstractConfiguration configuration,
                                 AbstractAddPaymentMethodDetails paymentMethodDetails,
                                 String paymentMethodType) {

        this.configuration = configuration;
        this.paymentMethodDetails = paymentMethodDetails;
        this.paymentMethodType = paymentMethodType;
    }

    public AbstractConfiguration getConfiguration() {
        return configuration;
    }

    public AbstractAddPaymentMethodDetails getPaymentMethodDetails() {
        return paymentMethodDetails;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setConfiguration(AbstractConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setPaymentMethodDetails(AbstractAddPaymentMethodDetails paymentMethodDetails) {
        this.paymentMethodDetails = paymentMethodDetails;
    }

    public void setPaymentMethodType(String paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }
}
