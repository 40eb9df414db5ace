/*
 * Server card details whose expiration date is stored exactly as the caller gives it, unlike the
 * client variant, which joins month and year.
 */
package com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.server;

import com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.AbstractAddPaymentMethodDetails;

public class ServerPaymentMethodDetails extends AbstractAddPaymentMethodDetails {

    public ServerPaymentMethodDetails() {

    }

    public ServerPaymentMethodDetails(String cardNumber, String expirationDate, String cardHolderName,
                                      String cvvNumber) {
        super(cardNumber,cardHolderName,cvvNumber);
        this.expirationDate = expirationDate;
    }

}
