/*
 * Lists this library's error statuses, each pairing a numeric code, a MessageFormat-style
 * description and an HTTP status. ErrorStatusException passes an entry's description as the
 * message template together with its arguments. In these descriptions a doubled single quote
 * yields one literal quote, and {0} and {1} are replaced by the arguments in order.
 */
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;

/**
 * The error statuses of this library. Each description may hold {0}-style placeholders for the arguments.
 */
public enum CdsErrorStatuses implements ErrorStatus {

	/**
	 * Every code here is its HTTP status times 1000 plus a running number within that status, e.g.
	 * 404 and 2 give 404002; a new entry should keep this pattern and a number unused for its
	 * status.
	 */
	ASSOCIATION_NOT_FOUND(400001, "No association found for ''{0}'' in ''{1}''", 400),
	CERT_ISSUER_SUBJECT_NOT_SET(500001, "The expected issuer or subject of the client certificate is not set", 500),
	ELEMENT_NOT_FOUND(400002, "Element ''{0}'' not found in ''{1}''", 400),
	ENTITY_NOT_FOUND(404001, "Entity ''{0}'' not found", 404),
	INVALID_BROKER_CONFIGURATION(500002, "Invalid broker configuration of ''{0}''", 500),
	INVALID_CDS_MESSAGE(400003, "Invalid CDS message", 400),
	INVALID_CLOUDEVENTS_MESSAGE(400004, "Invalid CloudEvents message: the data is not JSON", 400),
	INVALID_DATE_VALUE(400005, "Invalid date value of parameter ''{0}''", 400),
	INVALID_JSON_MESSAGE(400006, "Invalid JSON message", 400),
	INVALID_WHERE_CONDITION(400007, "Invalid where condition ''{0}'' of entity ''{1}''", 400),
	TENANT_NOT_EXISTS(404002, "Tenant ''{0}'' does not exist", 404),
	UNSUPPORTED_TABLE_FUNCTION(400008, "Table functions are not supported", 400);

	private final int code;
	private final String description;
	private final int httpStatus;

	CdsErrorStatuses(int code, String description, int httpStatus) {
		this.code = code;
		this.description = description;
		this.httpStatus = httpStatus;
	}

	@Override
	public String getCodeString() {
		// The code is reported as its decimal text, e.g. 400001 becomes "400001".
		return String.valueOf(code);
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
