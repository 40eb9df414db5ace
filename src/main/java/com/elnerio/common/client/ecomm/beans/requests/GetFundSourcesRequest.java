/*
 * Request with command "getPaymentMethods" that sends a customer login ID and an optional payment
 * token; its reply is read as a server response wrapping GetFundSourcesResponse. With the
 * one-argument constructor the token stays null.
 */
package com.elnerio.common.client.ecomm.beans.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elnerio.common.client.ecomm.beans.responses.GetFundSourcesResponse;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class GetFundSourcesRequest extends AbstractZoozRequest {
    @JsonProperty
    private String customerLoginID;
    @JsonProperty
    private String paymentToken;

    public GetFundSourcesRequest(String customerLoginID) {
            super("getPaymentMethods");
            this.customerLoginID = customerLoginID;
        }

    public GetFundSourcesRequest(String customerLoginID, String paymentToken) {
        super("getPaymentMethods");
        this.customerLoginID = customerLoginID;
        this.paymentToken = paymentToken;
    }

    public String getCustomerLoginID() {
        return customerLoginID;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    @Override
    @JsonIgnore
    public TypeReference<ZoozServerResponse<GetFundSourcesResponse>> getResponseTypeReference() {
        return new TypeReference<ZoozServerResponse<GetFundSourcesResponse>>() {
        };
    }

    /**
     * The setters let fields change after construction, but the command stays "getPaymentMethods"
     * unless setCommand is called.
     */
    public void setCustomerLoginID(String customerLoginID) {
        this.customerLoginID = customerLoginID;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }
}
