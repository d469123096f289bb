package com.sap.cds.services.utils.rest.client;

public interface JsonRestClientConfiguration {

	String getName();

	String getApiUrl();

	/**
	 * Returns the current tenant the rest client is bound to. By default, this method returns null, if there is no tenant.
	 */
	default String getCurrentTenant() {
		return null;
	}
}
