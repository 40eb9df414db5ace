/*
 * Server payment method that pairs caller-supplied details and configuration under the fixed type
 * "CreditCard".
 */
package com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.server;

import com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.AbstractPaymentMethod;

public class ServerPaymentMethod extends AbstractPaymentMethod {

    public ServerPaymentMethod(){}
    /**
     * Takes details before configuration, the reverse of the parent constructor's order.
     */
    public ServerPaymentMethod(ServerPaymentMethodDetails paymentMethodDetails, ServerConfiguration configuration) {
        super(configuration,paymentMethodDetails,"CreditCard");
    }

}
