/*
 * Checked exception for a service call that failed: the request could not be sent, or the
 * endpoint's ResponseChecker rejected the return code. In the latter case the cause is the
 * exception the checker returned (none if it returned null).
 */
package com.sap.cds.services.utils.lib.tools.exception;

/**
 * Signals a failed service call.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message describes the call and its outcome.
	 * @param cause the exception of the ResponseChecker or of sending, may be null.
	 */
	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
