/*
 * Client payment method of fixed type "CreditCard" that builds its own configuration from a
 * makeDefault flag instead of taking one from the caller.
 */
package com.elnerio.common.client.ecomm.beans.client.beans;

import com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.AbstractPaymentMethod;

public class ClientPaymentMethod extends AbstractPaymentMethod {

    public ClientPaymentMethod() {}

    public ClientPaymentMethod(ClientPaymentMethodDetails details, boolean makeDefault) {
       super(new ClientConfiguration(makeDefault),
               details,
               "CreditCard");
    }
}
