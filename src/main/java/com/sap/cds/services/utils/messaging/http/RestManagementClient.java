package com.sap.cds.services.utils.messaging.http;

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

/**
 * This client authenticates with OAuth against the configured management APIs and makes all non-client specific management API 
 * calls available by delegating HTTP method details (GET/POST/PUT/DELETE/...) and URI construction to the concrete client.
 */
public abstract class RestManagementClient {
	
	private static final Logger logger = LoggerFactory.getLogger(RestManagementClient.class);
	
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String GRANT_TYPE = "grant_type";
	private static final String AUTHORIZATION = "Authorization";
	private static final String BEARER = "Bearer";
	private static final String JSON_CONTENT = "application/json";
	
	private String managementApi;
	private JsonNode oauth2AccesToken;
	private ObjectMapper mapper = new ObjectMapper();
	private HttpClient client = HttpClients.createDefault();
	
	/**
	 * Creates a new management client from the given configuration. The constructor will throw an exception 
	 * if the management credentials can't be authenticated with the OAuth service.
	 */
	public RestManagementClient(ManagementClientConfiguration cfg) throws IOException {
		try {
			managementApi = cfg.getManagmentApiUrl();
			authManagementApi(cfg);
		} catch (IOException e) {
			throw new IOException("Could not authenticate enterprise messaging admin client", e);
		}		
	}
	
	/**
	 * DELETE helper method that adds authentication to the HTTP call
	 * @param url Request URL
	 * @return JsonNode returned by the call
	 * @throws IOException if something went wrong
	 */
	protected JsonNode deleteRequest(String url) throws IOException {
		HttpDelete del = new HttpDelete(managementApi + url);
		setAuthHeader(del);
		HttpResponse response = client.execute(del);
		return handleJsonResponse(response);
	}
	
	/**
	 * PUT helper method that adds authentication to the HTTP call
	 * @param url Request URL
	 * @param data Optional payload data for the request
	 * @return JsonNode returned by the call
	 * @throws IOException if something went wrong
	 */
	protected JsonNode putRequest(String url, JsonNode data) throws IOException {
		HttpPut put = new HttpPut(managementApi + url);
		setAuthHeader(put);
		if(data != null) {
			put.setEntity(new StringEntity(mapper.writer().writeValueAsString(data), "UTF-8"));
		}
		HttpResponse response = client.execute(put);
		return handleJsonResponse(response);
	}

	/**
	 * Authenticates against the configured token endpoint of the messaging management API.
	 * @throws IOException in case the authentication fails
	 */
	private void authManagementApi(ManagementClientConfiguration cfg) throws IOException {
		HttpPost post = new HttpPost(cfg.getManagmentTokenEndpoint());
		post.addHeader("content-type", "application/x-www-form-urlencoded");
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair(GRANT_TYPE, cfg.getManagmentGrantType()));
		params.add(new BasicNameValuePair(CLIENT_ID, cfg.getManagmentClientId()));
		params.add(new BasicNameValuePair(CLIENT_SECRET, cfg.getManagmentClientSecret()));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = client.execute(post);
		oauth2AccesToken = handleJsonResponse(response);
		logger.info("messaging management client has been authenticated successfully");
	}
	
	/**
	 * Helper method that adds the authentication token to each HTTP request
	 * @param request Request to which authentication should be added
	 */
	private void setAuthHeader(HttpRequest request) {
		request.removeHeaders("content-type");
		request.addHeader("content-type", JSON_CONTENT);
		request.removeHeaders(AUTHORIZATION);
		request.addHeader(AUTHORIZATION, BEARER + ' ' + oauth2AccesToken.get("access_token").asText());
	}
	
	/**
	 * Handles the response of the HTTP request
	 * @param response Response returned by the API call
	 * @return JsonNode extracted from the response (only JSON supported right now)
	 * @throws IOException if the response can't be properly handled or parsed
	 */
	private JsonNode handleJsonResponse(HttpResponse response) throws IOException {
		int code = response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK
				&& code != HttpStatus.SC_CREATED
				&& code != HttpStatus.SC_NO_CONTENT) {
			String reason = response.getStatusLine().getReasonPhrase();
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException(
					"Unexpected request HTTP response (" + code + ") " + reason);
		}
		String contentType = JSON_CONTENT;
		if(response.getEntity() != null) {
			if(response.getEntity().getContentType() != null) {
				contentType = response.getEntity().getContentType().getValue();
			}			
			if (contentType.contains(JSON_CONTENT)) {
				String jsonData = EntityUtils.toString(response.getEntity());
				return mapper.readValue(jsonData, JsonNode.class);
			} else {
				EntityUtils.consumeQuietly(response.getEntity());
				throw new IOException("Unexpected response format: Expected JSON but found '" + contentType +"'");
			}
		} else {
			// empty responses are returned as an empty JSON object
			return mapper.readValue("{}", JsonNode.class);
		}
	}
}
