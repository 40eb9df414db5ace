package com.elnerio.common.client.ecomm.beans;

/**
 * Registration part of GetTokenRequest.
 */
public class RegisterDetails {
}
