/* Stand-in for the security client library's exception of a token endpoint that answered with an error status. */
package com.sap.cloud.security.xsuaa.client;

import java.io.IOException;

public class OAuth2ServiceException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int httpStatusCode;

	public OAuth2ServiceException(String message, int httpStatusCode) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

}
