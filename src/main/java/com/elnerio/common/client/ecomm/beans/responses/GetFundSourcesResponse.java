package com.elnerio.common.client.ecomm.beans.responses;

/**
 * Result of "getPaymentMethods" (GetFundSourcesRequest).
 */
public class GetFundSourcesResponse extends ZoozResponseObject {
}
