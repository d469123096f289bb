/*
 * IOException that carries the HTTP status of a failed REST or token request, so callers can tell
 * cases such as 404 apart.
 */
package com.sap.cds.services.utils.rest.client;

import java.io.IOException;

public class JsonRestClientResponseException extends IOException {

	int responseCode;

	public JsonRestClientResponseException(int code, String message, Throwable cause) {
		super(message, cause);
		this.responseCode = code;
	}

	public JsonRestClientResponseException(int code, String message) {
		super(message);
		this.responseCode = code;
	}

	public int getResponseCode() {
		return this.responseCode;
	}
}
