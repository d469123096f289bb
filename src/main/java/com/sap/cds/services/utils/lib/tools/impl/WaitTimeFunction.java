/*
 * Computes how long Retry waits before a retry, from the base wait time and the number of the
 * retry.
 */
package com.sap.cds.services.utils.lib.tools.impl;

import java.time.Duration;

/**
 * A function for the wait time before a retry.
 */
@FunctionalInterface
public interface WaitTimeFunction
{
	/**
	 * @param baseWaitTime the configured base wait time, never null.
	 * @param retry the number of the coming retry, starting at 1.
	 *
	 * @return the time to wait before this retry.
	 */
	Duration waitTime(Duration baseWaitTime, int retry);
}
