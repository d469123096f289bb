/* Stand-in for the security client library's endpoints of the authorization service: the token endpoint is url + /oauth/token. */
package com.sap.cloud.security.xsuaa.client;

import com.sap.cloud.security.config.OAuth2ServiceConfiguration;

import java.net.URI;

public class XsuaaDefaultEndpoints {

	private final URI tokenEndpoint;

	public XsuaaDefaultEndpoints(OAuth2ServiceConfiguration configuration) {
		String url = configuration.url().toString();
		this.tokenEndpoint = URI.create((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/oauth/token");
	}

	public URI getTokenEndpoint() {
		return tokenEndpoint;
	}

}
