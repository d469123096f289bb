/*
 * Runs an action and, as long as it fails with one of the configured exception types and retries
 * are left, waits and runs it again. The first run is not a retry, so an action runs at most
 * numOfRetries + 1 times. Before retry n it waits waitTimeFunction(baseWaitTime, n); a null base
 * wait time counts as zero. The last failure, or any failure of another type, leaves execute
 * unchanged.
 */
package com.sap.cds.services.utils.lib.tools.impl;

import com.sap.cds.services.utils.lib.tools.exception.InternalException;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Executes an action with retries.
 */
public class Retry
{
	/**
	 * Waits the base wait time before every retry.
	 */
	public static final WaitTimeFunction CONSTANT_WAIT_TIME_FUNCTION = (base, retry) -> base;

	/**
	 * Waits n times the base wait time before retry n.
	 */
	public static final WaitTimeFunction LINEAR_WAIT_TIME_FUNCTION = (base, retry) -> base.multipliedBy(retry);

	/**
	 * Waits 2^(n-1) times the base wait time before retry n.
	 */
	public static final WaitTimeFunction EXP_WAIT_TIME_FUNCTION =
			(base, retry) -> base.multipliedBy(1L << Math.min(retry - 1, 30));

	private final int numOfRetries;

	private final Duration baseWaitTime;

	private final WaitTimeFunction waitTimeFunction;

	private final List<Class<?>> retryExceptions;

	private Retry(RetryBuilder builder)
	{
		this.numOfRetries = builder.numOfRetries;
		this.baseWaitTime = (builder.baseWaitTime != null) ? builder.baseWaitTime : Duration.ZERO;
		this.waitTimeFunction = builder.waitTimeFunction;
		this.retryExceptions = builder.retryExceptions;
	}

	/**
	 * Runs the action, retrying it on the configured exception types.
	 *
	 * @param action the action.
	 *
	 * @return the result of the first successful run.
	 *
	 * @throws Exception the exception of the last run, or an InternalException if interrupted
	 *             while waiting.
	 */
	public <T> T execute(Callable<T> action) throws Exception
	{
		for (int retry = 1;; retry++)
		{
			try
			{
				return action.call();
			}
			catch (Exception e)
			{
				if (retry > numOfRetries || retryExceptions.stream().noneMatch(type -> type.isInstance(e)))
				{
					throw e;
				}
				waitBefore(retry);
			}
		}
	}

	private void waitBefore(int retry) throws InternalException
	{
		try
		{
			Thread.sleep(Math.max(0, waitTimeFunction.waitTime(baseWaitTime, retry).toMillis()));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InternalException("Interrupted while waiting for retry " + retry, e);
		}
	}

	/**
	 * Builder for {@link Retry}; by default no retries, no wait time, constant wait times and no
	 * exception type to retry on.
	 */
	public static final class RetryBuilder
	{
		private int numOfRetries;

		private Duration baseWaitTime = Duration.ZERO;

		private WaitTimeFunction waitTimeFunction = CONSTANT_WAIT_TIME_FUNCTION;

		private List<Class<?>> retryExceptions = List.of();

		private RetryBuilder()
		{
		}

		public static RetryBuilder create()
		{
			return new RetryBuilder();
		}

		public RetryBuilder numOfRetries(int numOfRetries)
		{
			this.numOfRetries = numOfRetries;
			return this;
		}

		public RetryBuilder baseWaitTime(Duration baseWaitTime)
		{
			this.baseWaitTime = baseWaitTime;
			return this;
		}

		/**
		 * @param waitTimeFunction the function; null keeps the constant one.
		 *
		 * @return builder.
		 */
		public RetryBuilder waitTimeFunction(WaitTimeFunction waitTimeFunction)
		{
			if (waitTimeFunction != null)
			{
				this.waitTimeFunction = waitTimeFunction;
			}
			return this;
		}

		/**
		 * Sets the exception types (including subtypes) that cause a retry.
		 *
		 * @param exceptionTypes the types.
		 *
		 * @return builder.
		 */
		public RetryBuilder retryExceptions(Class<?>... exceptionTypes)
		{
			this.retryExceptions = List.of(exceptionTypes);
			return this;
		}

		public Retry build()
		{
			return new Retry(this);
		}
	}
}
