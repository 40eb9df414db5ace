/*
 * Base for JSON requests. Each subclass passes a fixed command name to the constructor, and
 * getResponseTypeReference tells a caller which response type to read the reply into. toString
 * serializes the whole request with Jackson rather than printing its fields.
 */
package com.elnerio.common.client.ecomm.beans.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnerio.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;

public abstract class AbstractZoozRequest <T extends ZoozResponseObject>{
    public TypeReference<ZoozServerResponse<T>> getResponseTypeReference() {
        return new TypeReference<ZoozServerResponse<T>>() {
        };
    }
    @JsonProperty(required = true)
    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }


    protected AbstractZoozRequest(String commandValue) {
        this.command = commandValue;
    }
    @Override
    public String toString() {
        String requestToString;
        try {
            ObjectMapper mapper = new ObjectMapper();
            requestToString = mapper.writeValueAsString(this);

        } catch (Exception e) {
            // On failure the exception message is returned in place of the JSON, so toString does
            // not throw.
            requestToString = "Error occurred in toString of Request object" + e.getMessage();
        }

        return requestToString;
    }
}
