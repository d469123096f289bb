/* Stand-in for the framework's generic HTTP error statuses. */
package com.sap.cds.services;

/**
 * Only five statuses exist here, while the framework's enum has more, such as CONFLICT.
 */
public enum ErrorStatuses implements ErrorStatus {

	BAD_REQUEST(400, "Bad request"),
	UNAUTHORIZED(401, "Unauthorized"),
	FORBIDDEN(403, "Forbidden"),
	NOT_FOUND(404, "Not found"),
	SERVER_ERROR(500, "Internal server error");

	private final int httpStatus;
	private final String description;

	ErrorStatuses(int httpStatus, String description) {
		this.httpStatus = httpStatus;
		this.description = description;
	}

	@Override
	public String getCodeString() {
		return String.valueOf(httpStatus);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

}
