package com.sap.cds.services.utils.lib.mt;

import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.utils.lib.mtx.CdsDataStoreConnectorCreator;
import com.sap.cds.services.utils.lib.mtx.impl.CacheParams;

import java.util.function.BiPredicate;
import java.util.function.Function;

public class CdsDataStoreLookup {

	private final BiPredicate<String, CdsModel> isModelOutDated;

	// Mapping from tenantId to CdsDataStoreConnector
	private final LoadingCache<String, CdsDataStoreConnector> tenantToConnector;

	public CdsDataStoreLookup(CdsDataStoreConnectorCreator cdsDataStoreConnectorCreator,
			BiPredicate<String, CdsModel> isModelOutDated, CacheParams cacheParams, Ticker cacheTicker) {
		this.isModelOutDated = isModelOutDated;
		this.tenantToConnector = buildCache(cacheParams, cacheTicker, cdsDataStoreConnectorCreator::create);
	}

	/**
	 * Returns CdsDataStoreConnector for tenant. If not found in the cache then create
	 * a new one.
	 * 
	 * @param tenant the tenant id
	 * @return the CdsDataStoreConnector that was created
	 * @throws CdsException if an exception occurred when creating the connector
	 */
	public CdsDataStoreConnector getCdsDataStoreConnector(String tenant) throws CdsException {
		try {
			return tenantToConnector.getUnchecked(tenant);
		}
		catch (UncheckedExecutionException e) {
			throw new CdsException(e);
		}
	}

	/**
	 * checks if cached model is out-dated and evict from cache if necessary.
	 * 
	 * @param tenant the tenant id
	 */
	public void evictIfOutDated(String tenant) {
		CdsDataStoreConnector dsc = this.getCdsDataStoreConnector(tenant);
		if (dsc != null) {
			CdsModel cdsModel = dsc.reflect();

			if (isModelOutDated.test(tenant, cdsModel)) {
				tenantToConnector.invalidate(tenant);
			}
		}
	}

	private static LoadingCache<String, CdsDataStoreConnector> buildCache(CacheParams params, Ticker cacheTicker,
			Function<String, CdsDataStoreConnector> loader) {
		CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder()
				.maximumSize(params.getMaximumSize())
				.expireAfterAccess(params.getExpirationDuration(), params.getExpirationDurationUnit());

		// can be null in productive code
		if (cacheTicker != null) {
			builder.ticker(cacheTicker);
		}

		return builder.build(new CacheLoader<String, CdsDataStoreConnector>() {
			@Override
			public CdsDataStoreConnector load(String key) {
				return loader.apply(key);
			}
		});

	}

}
