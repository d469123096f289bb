/*
 * Supplies a binding name, management API base URL and OAuth2 token settings that
 * RestManagementClient reads.
 */
package com.sap.cds.services.utils.messaging.client;

public interface ManagementClientConfiguration {
	public String getName();
	public String getManagmentApiUrl();
	public String getManagmentTokenEndpoint();
	public String getManagmentGrantType();
	public String getManagmentClientId();
	public String getManagmentClientSecret();
}
