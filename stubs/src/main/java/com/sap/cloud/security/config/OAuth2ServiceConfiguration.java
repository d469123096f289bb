/* Stand-in for the security client library's OAuth2 service configuration: the service URL and the client identity. */
package com.sap.cloud.security.config;

import java.net.URI;

public record OAuth2ServiceConfiguration(URI url, ClientIdentity clientIdentity) {

	public ClientIdentity getClientIdentity() {
		return clientIdentity;
	}

}
