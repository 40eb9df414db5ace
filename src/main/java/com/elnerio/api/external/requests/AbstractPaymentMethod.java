package com.elnerio.api.external.requests;

import com.elnerio.api.external.control.ControllerConfiguration;
import com.elnerio.api.internal.control.Controller;
import com.elnerio.api.internal.exceptions.ZoozException;
import com.elnerio.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;

/**
 * 
 * AbstractPaymentMethod is an abstract class answering for a payment request via the ZooZ server
 */
public abstract class AbstractPaymentMethod {

	protected Controller controller;
	protected ControllerConfiguration configuration;
	
	protected AbstractPaymentMethod(ControllerConfiguration configuration){
		this.configuration = configuration;
		
		// The controller is built from the same configuration passed here, so both start out
		// consistent.
		this.controller = new Controller(configuration);
	}
	
	public ControllerConfiguration getConfiguration() {
		return configuration;
	}

	public Controller getController() {
		return controller;
	}

	/**
	 * Communicate with the ZooZ server and pass payment request
	 * @throws ZoozException
	 */
	public abstract ZoozServerResponse<? extends ZoozResponseObject> postToZooz()throws ZoozException;
	
	/**
	 * Replacing the configuration here does not create a new controller; call setController too if
	 * both must change together.
	 */
	public void setConfiguration(ControllerConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}
	
}
