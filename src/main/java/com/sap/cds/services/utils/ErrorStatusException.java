package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ServiceException;

/**
 * A {@link ServiceException} built from an {@link ErrorStatus} and the arguments of its message. A trailing
 * {@link Throwable} argument is the cause.
 */
public class ErrorStatusException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ErrorStatusException(ErrorStatus errorStatus, Object... args) {
		super(errorStatus, errorStatus.getDescription(), args);
	}

}
