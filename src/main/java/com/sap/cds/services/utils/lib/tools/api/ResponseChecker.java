/*
 * Judges the return code of a service call: whether it is a problem, with which exception, and
 * whether the call should be retried. NONE accepts every code.
 */
package com.sap.cds.services.utils.lib.tools.api;

/**
 * Checks the return code of a service call.
 */
@FunctionalInterface
public interface ResponseChecker
{
	/**
	 * Accepts every return code.
	 */
	ResponseChecker NONE = code -> CheckResult.NO_PROBLEM;

	/**
	 * @param code the HTTP status code of the response.
	 *
	 * @return the result of the check, never null.
	 */
	CheckResult checkCode(int code);

	/**
	 * Outcome of a check: an exception for a failed call (may be null) and whether to retry.
	 */
	final class CheckResult
	{
		/**
		 * No exception, no retry: the response is accepted.
		 */
		public static final CheckResult NO_PROBLEM = new CheckResult(null, false);

		private final Exception exception;

		private final boolean retry;

		public CheckResult(Exception exception, boolean retry)
		{
			this.exception = exception;
			this.retry = retry;
		}

		public Exception getException()
		{
			return exception;
		}

		public boolean isRetry()
		{
			return retry;
		}
	}
}
