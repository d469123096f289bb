package com.sap.cds.services.utils.lib.mtx.impl;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Settings of the model and connector caches. For the model cache, a negative maximum size,
 * expiration or refresh duration (or a null duration) means it has no such limit.
 */
public class CacheParams {

	private final long maximumSize;
	private final long expirationMillis;
	private final long refreshMillis;
	private final boolean withBaseModelETag;
	private final boolean synchronousRefresh;

	/**
	 * @param maximumSize maximum number of entries
	 * @param expirationDuration time after the last access after which an entry is dropped
	 * @param refreshDuration time after the last load after which an entry is reloaded
	 * @param withBaseModelETag whether a first load sends the base model's entity tag, so an
	 *          unchanged base model is taken from the model creator instead of being transferred
	 * @param synchronousRefresh whether reloads should run on the caller's thread; kept for
	 *          callers, not read by the caches of this library
	 */
	public CacheParams(long maximumSize, Duration expirationDuration, Duration refreshDuration,
			boolean withBaseModelETag, boolean synchronousRefresh) {
		this.maximumSize = maximumSize;
		this.expirationMillis = expirationDuration != null ? expirationDuration.toMillis() : -1;
		this.refreshMillis = refreshDuration != null ? refreshDuration.toMillis() : -1;
		this.withBaseModelETag = withBaseModelETag;
		this.synchronousRefresh = synchronousRefresh;
	}

	public long getMaximumSize() {
		return maximumSize;
	}

	public long getExpirationDuration() {
		return expirationMillis;
	}

	public TimeUnit getExpirationDurationUnit() {
		return TimeUnit.MILLISECONDS;
	}

	public long getRefreshDuration() {
		return refreshMillis;
	}

	public TimeUnit getRefreshDurationUnit() {
		return TimeUnit.MILLISECONDS;
	}

	public boolean isWithBaseModelETag() {
		return withBaseModelETag;
	}

	public boolean isSynchronousRefresh() {
		return synchronousRefresh;
	}
}
