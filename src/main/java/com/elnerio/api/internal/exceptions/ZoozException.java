/*
 * Carries one description as both the exception message and getErrorDescription(); Controller sets
 * the cause only when an IOException ended the exchange.
 */
package com.elnerio.api.internal.exceptions;

/**
 * Thrown when a request to the ZooZ server fails: the server answered an error status, or the
 * exchange itself failed. getErrorDescription() carries the server's errorDescription when it gave one.
 */
public class ZoozException extends Exception {

	private final String errorDescription;

	public ZoozException(String errorDescription, Throwable cause) {
		super(errorDescription, cause);
		this.errorDescription = errorDescription;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
