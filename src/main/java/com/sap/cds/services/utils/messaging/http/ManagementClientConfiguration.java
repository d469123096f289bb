/*
 * Supplies the management API base URL and OAuth token-request values, which RestManagementClient
 * reads once while it is being constructed.
 */
package com.sap.cds.services.utils.messaging.http;

public interface ManagementClientConfiguration {
	
	/**
	 * Prepended unchanged to each relative path given to the DELETE and PUT request helpers.
	 */
	public String getManagmentApiUrl();
	
	public String getManagmentTokenEndpoint();

	public String getManagmentGrantType();

	public String getManagmentClientId();

	public String getManagmentClientSecret();
}
