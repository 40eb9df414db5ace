/*
 * Request with command "getToken" that carries a token type plus register and customer details;
 * its reply is read as a server response wrapping GetTokenResponse. The two-argument constructor
 * defaults the token type to "customerToken" by delegating to the three-argument one, which sets
 * the command through the parent.
 */
package com.elnerio.common.client.ecomm.beans.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elnerio.common.client.ecomm.beans.CustomerDetails;
import com.elnerio.common.client.ecomm.beans.RegisterDetails;
import com.elnerio.common.client.ecomm.beans.responses.GetTokenResponse;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class GetTokenRequest extends AbstractZoozRequest {
    @JsonProperty
    private String tokenType;
    @JsonProperty
    private RegisterDetails registerDetails;
    @JsonProperty
    private CustomerDetails customerDetails;

    /**
     * Delegating keeps a single place that sets the command and all three fields.
     */
    public GetTokenRequest(RegisterDetails registerDetails, CustomerDetails customerDetails) {
        this("customerToken",registerDetails,customerDetails);
    }

    public GetTokenRequest(String tokenType, RegisterDetails registerDetails, CustomerDetails customerDetails) {
        super("getToken");
        this.tokenType = tokenType;
        this.registerDetails = registerDetails;
        this.customerDetails = customerDetails;
    }

    public CustomerDetails getCustomerDetails() {
        return customerDetails;
    }

    public RegisterDetails getRegisterDetails() {
        return registerDetails;
    }

    @Override
    @JsonIgnore
    public TypeReference<ZoozServerResponse<GetTokenResponse>> getResponseTypeReference() {
        return new TypeReference<ZoozServerResponse<GetTokenResponse>>() {
        };
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setCustomerDetails(CustomerDetails customerDetails) {
        this.customerDetails = customerDetails;
    }

    public void setRegisterDetails(RegisterDetails registerDetails) {
        this.registerDetails = registerDetails;
    }

    /**
     * Replaces any type chosen at construction, including the "customerToken" default; no check
     * limits which strings are allowed.
     */
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
