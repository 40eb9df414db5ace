/*
 * Wraps one "addPaymentMethod" call: the constructor builds the request once from the payment
 * token, e-mail, billing address and card details, and postToZooz sends it through the controller
 * inherited from AbstractPaymentMethod.
 */
package com.elnerio.api.external.requests;

import com.elnerio.api.external.control.ControllerConfiguration;
import com.elnerio.api.internal.exceptions.ZoozException;
import com.elnerio.common.client.ecomm.beans.client.beans.ClientPaymentMethod;
import com.elnerio.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.elnerio.common.client.ecomm.beans.requests.AddPaymentMethodRequest;
import com.elnerio.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;

/**
 * Adds a card to the payment opened under paymentToken; persistent keeps it as the customer's
 * default for later payments.
 */
public class AddPaymentMethod extends AbstractPaymentMethod {

	/**
	 * Built once, so every postToZooz call on this object sends the same body.
	 */
	private final AddPaymentMethodRequest request;

	public AddPaymentMethod(String paymentToken, String email, Object billingAddress,
			ClientPaymentMethodDetails details, boolean persistent, ControllerConfiguration configuration) {
		super(configuration);
		// persistent goes into the ClientPaymentMethod together with the card details, not onto
		// the request itself.
		this.request = new AddPaymentMethodRequest(paymentToken, email, billingAddress,
				new ClientPaymentMethod(details, persistent));
	}

	@Override
	public ZoozServerResponse<AddPaymentMethodResponse> postToZooz() throws ZoozException {
		return controller.execute(request);
	}
}
