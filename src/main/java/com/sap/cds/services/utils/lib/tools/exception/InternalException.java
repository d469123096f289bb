/*
 * Checked exception for a problem inside the tools themselves: an endpoint or call that cannot be
 * built, or a condition that is not met yet while waiting.
 */
package com.sap.cds.services.utils.lib.tools.exception;

/**
 * Signals an internal problem, not an answer of a remote service.
 */
public class InternalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InternalException(String message)
	{
		super(message);
	}

	public InternalException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
