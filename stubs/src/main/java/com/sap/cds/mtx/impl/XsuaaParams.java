/* Stand-in for the framework's reader of an OAuth binding's credentials: url, clientid, clientsecret and certificate. */
package com.sap.cds.mtx.impl;

import com.sap.cloud.security.config.ClientIdentity;
import com.sap.cloud.security.config.OAuth2ServiceConfiguration;

import java.net.URI;
import java.util.Map;

public class XsuaaParams {

	private final OAuth2ServiceConfiguration configuration;

	public XsuaaParams(Map<String, Object> credentials) {
		Object url = credentials.get("url");
		if (url == null) {
			throw new IllegalArgumentException("The credentials have no url");
		}
		this.configuration = new OAuth2ServiceConfiguration(URI.create(url.toString()), new ClientIdentity(
				text(credentials, "clientid"), text(credentials, "clientsecret"), text(credentials, "certificate")));
	}

	private static String text(Map<String, Object> credentials, String key) {
		Object value = credentials.get(key);
		return value != null ? value.toString() : null;
	}

	public OAuth2ServiceConfiguration getOAuth2ServiceConfiguration() {
		return configuration;
	}

}
