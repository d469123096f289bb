/*
 * Base for clients that call a JSON management REST API with an OAuth2 bearer token. The
 * constructor posts the configured grant type and client credentials to the token endpoint once
 * and keeps the parsed JSON reply. Subclasses then call deleteRequest or putRequest with paths
 * relative to the API base URL. Each request gets a JSON content type and a bearer header built
 * from that reply's access_token field. Every response, including the token reply, goes through
 * one status and content-type check that yields a JsonNode or an IOException.
 */
package com.sap.cds.services.utils.messaging.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RestManagementClient {
	private static final Logger logger = LoggerFactory.getLogger(RestManagementClient.class);
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String GRANT_TYPE = "grant_type";
	private static final String AUTHORIZATION = "Authorization";
	private static final String BEARER = "Bearer";
	private static final String JSON_CONTENT = "application/json";
	
	private ObjectMapper mapper = new ObjectMapper();
	private HttpClient client = HttpClients.createDefault();
	private String managementApi;
	/**
	 * Parsed token endpoint reply, set only in the constructor, so every later request reuses the
	 * same access_token value.
	 */
	private JsonNode oauth2AccesToken;
	
	public RestManagementClient(ManagementClientConfiguration cfg) throws IOException {
		try {
			this.managementApi = cfg.getManagmentApiUrl();
			// Any IOException from the token call, including a rejected status, is rewrapped, so
			// the constructor fails and no client exists without a token.
			authManagementApi(cfg);
		} catch (IOException e) {
			throw new IOException("Could not authenticate enterprise messaging admin client", e);
		}
	}
	
	protected JsonNode deleteRequest(String url) throws IOException {
		// url is appended with no separator added, so a base URL without a trailing slash needs a
		// url that starts with '/'.
		HttpDelete del = new HttpDelete(managementApi + url);
		setAuthHeader(del);
		HttpResponse response = client.execute(del);
		return handleJsonResponse(response);
	}
	
	protected JsonNode putRequest(String url, JsonNode data) throws IOException {
		HttpPut put = new HttpPut(managementApi + url);
		setAuthHeader(put);
		// A null body sends the PUT with no entity.
		if (data != null) {
			put.setEntity(new StringEntity(mapper.writer().writeValueAsString(data), "UTF-8"));
		}
		HttpResponse response = client.execute(put);
		return handleJsonResponse(response);
	}
	
	private void authManagementApi(ManagementClientConfiguration cfg) throws IOException {
		HttpPost post = new HttpPost(cfg.getManagmentTokenEndpoint());
		post.addHeader("content-type", "application/x-www-form-urlencoded");
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair(GRANT_TYPE, cfg.getManagmentGrantType()));
		params.add(new BasicNameValuePair(CLIENT_ID, cfg.getManagmentClientId()));
		params.add(new BasicNameValuePair(CLIENT_SECRET, cfg.getManagmentClientSecret()));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = client.execute(post);
		this.oauth2AccesToken = handleJsonResponse(response);
		logger.debug("Successfully authenticated the messaging management client of service binding '{}'", cfg.getName());
	}
	
	private void setAuthHeader(HttpRequest request) {
		request.removeHeaders("content-type");
		request.addHeader("content-type", JSON_CONTENT);
		request.removeHeaders(AUTHORIZATION);
		// If the token reply had no access_token field, get returns null and this line throws
		// NullPointerException.
		request.addHeader(AUTHORIZATION, BEARER + " " + oauth2AccesToken.get("access_token").asText());
	}
	
	private JsonNode handleJsonResponse(HttpResponse response) throws IOException {
		int code = response.getStatusLine().getStatusCode();
		// Only 200, 201 and 204 count as success; any other code, such as 400 or 401, becomes an
		// IOException carrying the reason phrase.
		if (code != HttpStatus.SC_OK && 
			code != HttpStatus.SC_CREATED && 
			code != HttpStatus.SC_NO_CONTENT) {
			String reason = response.getStatusLine().getReasonPhrase();
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("Unexpected request HTTP response (" + code + ") " + reason);
		}
		// A missing Content-Type header is treated as JSON, so a body without one is still parsed.
		String contentType = JSON_CONTENT;
		if (response.getEntity() != null) {
			if (response.getEntity().getContentType() != null) {
				contentType = response.getEntity().getContentType().getValue();
			}
			if (contentType.contains(JSON_CONTENT)) {
				String jsonData = EntityUtils.toString(response.getEntity());
				return mapper.readValue(jsonData, JsonNode.class);
			} else {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new IOException("Unexpected response format: Expected JSON but found '" + contentType + "'");
			}
		} else {
			// No body, as with a 204 reply, yields an empty object node rather than null, so
			// callers always receive a node.
			return mapper.readValue("{}", JsonNode.class);
		}
	}
}
