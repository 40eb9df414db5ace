/*
 * Card fields that Jackson writes straight from the private fields through @JsonProperty, with no
 * getters. The no-argument constructor leaves every field null; expirationDate stays null until a
 * subclass fills it.
 */
package com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Card details of an added payment method. Subclasses set expirationDate in their own format.
 */
public class AbstractAddPaymentMethodDetails {

    @JsonProperty
    private String cardNumber;

    @JsonProperty
    private String cardHolderName;

    @JsonProperty
    private String cvvNumber;

    @JsonProperty
    private String userIdNumber;

    @JsonProperty
    protected String expirationDate;

    public AbstractAddPaymentMethodDetails() {}

    public AbstractAddPaymentMethodDetails(String cardNumber, String cardHolderName, String cvvNumber) {
        this.cardNumber = cardNumber;
        this.cardHolderName = cardHolderName;
        this.cvvNumber = cvvNumber;
    }

    /**
     * Optional; left null unless set, since no constructor takes it.
     */
    public void setUserIdNumber(String userIdNumber) {
        this.userIdNumber = userIdNumber;
    }
}
