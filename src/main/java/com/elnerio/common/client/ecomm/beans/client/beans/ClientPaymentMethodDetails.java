/*
 * Client card details that take the expiration month and year separately and join them into the
 * single expiration date string the parent holds.
 */
package com.elnerio.common.client.ecomm.beans.client.beans;

import com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.AbstractAddPaymentMethodDetails;

public class ClientPaymentMethodDetails extends AbstractAddPaymentMethodDetails {

    public ClientPaymentMethodDetails() {}

    public ClientPaymentMethodDetails(String cardNumber,
                                      String monthOfExpiration,
                                      String yearOfExpiration,
                                      String cardHolderName,
                                      String cvv) {

        super(cardNumber, cardHolderName, cvv);
        // Writes the month, a slash, then the year, with no padding or checks, so a null part
        // becomes the text "null".
        this.expirationDate =  monthOfExpiration + "/" + yearOfExpiration;

    }
}
