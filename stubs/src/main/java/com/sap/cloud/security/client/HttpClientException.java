/* Stand-in for the security client library's exception of an HTTP client that cannot be set up. */
package com.sap.cloud.security.client;

public class HttpClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HttpClientException(String message) {
		super(message);
	}

}
