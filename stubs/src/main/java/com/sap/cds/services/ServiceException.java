/*
 * Stand-in for the framework's service exception: carries an ErrorStatus and formats its message from a
 * {0}-style pattern and the arguments; a trailing Throwable argument is the cause.
 */
package com.sap.cds.services;

import java.text.MessageFormat;
import java.util.Arrays;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorStatus errorStatus;

	public ServiceException(String message, Object... args) {
		this(ErrorStatuses.SERVER_ERROR, message, args);
	}

	public ServiceException(ErrorStatus errorStatus, String message, Object... args) {
		super(format(message, args), cause(args));
		this.errorStatus = errorStatus;
	}

	public ErrorStatus getErrorStatus() {
		return errorStatus;
	}

	private static Throwable cause(Object[] args) {
		return args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
	}

	private static String format(String message, Object[] args) {
		Object[] values = cause(args) == null ? args : Arrays.copyOf(args, args.length - 1);
		return message == null ? null : MessageFormat.format(message, values);
	}

}
