package com.elnerio.api.external.control;

import android.content.Context;

/**
 * 
 * ControllerConfiguration class is in charge of holding the general configuration data, such as the server URL,
 * program ID and payment token.
 */
public class ControllerConfiguration {

	// server for ZooZ (credit card) transaction
	private String zoozServer;
	private String programId;
	private String paymentToken;
	private Context context;

	/**
	 * No-argument form leaves every field null until the setters are called; nothing here checks
	 * or fills them.
	 */
	public ControllerConfiguration() {
	}
	
	/**
	 * Stores the given values as they are, without validation; the context is held for as long as
	 * this object lives.
	 */
	public ControllerConfiguration(String zoozServer, String programId,
			String paymentToken, Context context) {
		this.zoozServer = zoozServer;
		this.programId = programId;
		this.paymentToken = paymentToken;
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	// <begin> Configuration functionality
	public String getPaymentToken() {
		return paymentToken;
	}

	public String getProgramId() {
		return programId;
	}

	public String getZoozServer() {
		return zoozServer;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setPaymentToken(String paymentToken) {
		this.paymentToken = paymentToken;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public void setZoozServer(String zoozServer) {
		this.zoozServer = zoozServer;
	}
	// <end> Configuration functionality
}
