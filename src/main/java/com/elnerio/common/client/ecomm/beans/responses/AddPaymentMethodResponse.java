/*
 * Read from the server's answer by Jackson straight into the private fields; it has no setters,
 * and any field the answer leaves out stays null.
 */
package com.elnerio.common.client.ecomm.beans.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of "addPaymentMethod": the token the server keeps the card under, its type and last digits.
 */
public class AddPaymentMethodResponse extends ZoozResponseObject {

    @JsonProperty
    private String paymentMethodToken;

    @JsonProperty
    private String paymentMethodType;

    @JsonProperty
    private String lastFourDigits;

    /**
     * Identifies the stored card in later calls without the card number.
     */
    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }
}
