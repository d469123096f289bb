/* Stand-in for the framework's exception of a failed remote call, with the HTTP status it answered. */
package com.sap.cds;

public class CdsCommunicationException extends CdsException {

	private static final long serialVersionUID = 1L;

	private final int httpStatusCode;

	public CdsCommunicationException(Throwable cause) {
		super(cause);
		this.httpStatusCode = 0;
	}

	public CdsCommunicationException(String message, int httpStatusCode) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

}
