/* Stand-in for the security client library's token service: posts client credentials to the token endpoint and reads access_token and expires_in. */
package com.sap.cloud.security.xsuaa.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cloud.security.config.ClientIdentity;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DefaultOAuth2TokenService {

	private final CloseableHttpClient client;

	public DefaultOAuth2TokenService(CloseableHttpClient client) {
		this.client = client;
	}

	/** The zone id, if given, is sent as form parameter zone_id. */
	public OAuth2TokenResponse retrieveClientCredentialsToken(URI tokenEndpoint, ClientIdentity identity, String zoneId)
			throws IOException {
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("grant_type", "client_credentials"));
		form.add(new BasicNameValuePair("client_id", identity.id()));
		if (identity.secret() != null) {
			form.add(new BasicNameValuePair("client_secret", identity.secret()));
		}
		if (zoneId != null) {
			form.add(new BasicNameValuePair("zone_id", zoneId));
		}
		HttpPost post = new HttpPost(tokenEndpoint);
		post.setHeader("Accept", "application/json");
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		// Every call sends a new request to the endpoint; the library's token service caches token
		// responses, which this stub does not.
		try (CloseableHttpResponse response = client.execute(post)) {
			int code = response.getStatusLine().getStatusCode();
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
			if (code != 200) {
				throw new OAuth2ServiceException("Token request to " + tokenEndpoint + " failed: " + body, code);
			}
			JsonNode json = new ObjectMapper().readTree(body);
			JsonNode token = json.get("access_token");
			if (token == null) {
				throw new OAuth2ServiceException("No access_token in answer of " + tokenEndpoint, code);
			}
			return new OAuth2TokenResponse(token.asText(), Instant.now().plusSeconds(json.path("expires_in").asLong()));
		}
	}

}
