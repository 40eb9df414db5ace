/*
 * Names its command by passing "addPaymentMethod" to the base constructor and writes its four
 * fields as JSON through @JsonProperty. getResponseTypeReference tells Controller how to read the
 * answer.
 */
package com.elnerio.common.client.ecomm.beans.requests;

import com.elnerio.common.client.ecomm.beans.client.beans.ClientPaymentMethod;
import com.elnerio.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Sends the "addPaymentMethod" command: the card of the payment opened under paymentToken.
 */
public class AddPaymentMethodRequest extends AbstractZoozRequest<AddPaymentMethodResponse> {
    @JsonProperty
    private String paymentToken;
    @JsonProperty
    private String email;
    @JsonProperty
    private Object billingAddress;
    @JsonProperty
    private ClientPaymentMethod paymentMethod;

    public AddPaymentMethodRequest(String paymentToken, String email, Object billingAddress, ClientPaymentMethod paymentMethod) {
        super("addPaymentMethod");
        this.paymentToken = paymentToken;
        this.email = email;
        this.billingAddress = billingAddress;
        this.paymentMethod = paymentMethod;
    }

    @Override
    @JsonIgnore
    public TypeReference<ZoozServerResponse<AddPaymentMethodResponse>> getResponseTypeReference() {
        // The anonymous subclass keeps the generic type at runtime, so the answer's responseObject
        // is read as AddPaymentMethodResponse.
        return new TypeReference<ZoozServerResponse<AddPaymentMethodResponse>>() {
        };
    }
}
