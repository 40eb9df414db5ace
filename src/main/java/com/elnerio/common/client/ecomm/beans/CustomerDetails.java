package com.elnerio.common.client.ecomm.beans;

/**
 * Customer part of GetTokenRequest.
 */
public class CustomerDetails {
}
