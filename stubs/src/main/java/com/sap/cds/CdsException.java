/* Stand-in for the framework's base runtime exception. */
package com.sap.cds;

/**
 * Unchecked exception built from a message, a cause, or both.
 */
public class CdsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsException(String message) {
		super(message);
	}

	public CdsException(Throwable cause) {
		super(cause);
	}

	public CdsException(String message, Throwable cause) {
		super(message, cause);
	}

}
