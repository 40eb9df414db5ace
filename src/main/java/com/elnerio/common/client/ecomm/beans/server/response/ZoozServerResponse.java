/*
 * Envelope Controller reads every answer into, with T fixed by the request's TypeReference. A
 * missing responseStatus reads as 0, the same value that means success, and a missing
 * responseObject as null.
 */
package com.elnerio.common.client.ecomm.beans.server.response;

import com.elnerio.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's answer to every command: responseStatus 0 means success, and responseObject holds
 * the command's result (or errorDescription on failure).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoozServerResponse<T extends ZoozResponseObject> {

    @JsonProperty
    private int responseStatus;

    @JsonProperty
    private T responseObject;

    public int getResponseStatus() {
        return responseStatus;
    }

    public T getResponseObject() {
        return responseObject;
    }
}
