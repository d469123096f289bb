/* Stand-in for the security client library's token response: the access token and when it expires. */
package com.sap.cloud.security.xsuaa.client;

import java.time.Instant;

public record OAuth2TokenResponse(String accessToken, Instant expiredAt) {

	public String getAccessToken() {
		return accessToken;
	}

	public Instant getExpiredAt() {
		return expiredAt;
	}

}
