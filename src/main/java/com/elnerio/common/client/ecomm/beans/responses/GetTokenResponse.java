package com.elnerio.common.client.ecomm.beans.responses;

/**
 * Result of "getToken" (GetTokenRequest).
 */
public class GetTokenResponse extends ZoozResponseObject {
}
