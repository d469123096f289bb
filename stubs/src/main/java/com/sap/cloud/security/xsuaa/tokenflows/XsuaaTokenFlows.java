/* Stand-in for the security client library's token flows: only the client credentials flow, optionally for a zone (tenant). */
package com.sap.cloud.security.xsuaa.tokenflows;

import com.sap.cloud.security.config.ClientIdentity;
import com.sap.cloud.security.xsuaa.client.DefaultOAuth2TokenService;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;
import com.sap.cloud.security.xsuaa.client.XsuaaDefaultEndpoints;

import java.io.IOException;

public class XsuaaTokenFlows {

	private final DefaultOAuth2TokenService tokenService;
	private final XsuaaDefaultEndpoints endpoints;
	private final ClientIdentity identity;

	public XsuaaTokenFlows(DefaultOAuth2TokenService tokenService, XsuaaDefaultEndpoints endpoints, ClientIdentity identity) {
		this.tokenService = tokenService;
		this.endpoints = endpoints;
		this.identity = identity;
	}

	public ClientCredentialsTokenFlow clientCredentialsTokenFlow() {
		return new ClientCredentialsTokenFlow();
	}

	public class ClientCredentialsTokenFlow {

		private String zoneId;

		public ClientCredentialsTokenFlow zoneId(String zoneId) {
			this.zoneId = zoneId;
			return this;
		}

		/** Failures come wrapped, so a rejected request has an OAuth2ServiceException as cause. */
		public OAuth2TokenResponse execute() throws IOException {
			try {
				return tokenService.retrieveClientCredentialsToken(endpoints.getTokenEndpoint(), identity, zoneId);
			} catch (IOException e) {
				throw new IOException("Client credentials token flow failed", e);
			}
		}
	}

}
