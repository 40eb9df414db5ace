/*
 * Fields come from the JSON answer; a missing responseErrorCode reads as 0 and a missing
 * errorDescription as null.
 */
package com.elnerio.common.client.ecomm.beans.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of every command's result; on failure the server fills responseErrorCode and errorDescription.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoozResponseObject {

    @JsonProperty
    private int responseErrorCode;

    @JsonProperty
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
