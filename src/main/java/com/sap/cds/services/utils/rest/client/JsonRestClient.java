/*
 * Sends JSON requests over Apache HttpClient, authenticated with OAuth client-credentials tokens
 * from XSUAA token flows. The constructor builds one client, using mTLS when the client identity
 * is certificate-based and a plain pooled client otherwise, and the token service shares it. Every
 * request goes through handleRequest, which sets a bearer header and retries once after a 401, and
 * then handleJsonResponse, which parses a 2xx JSON body or throws JsonRestClientResponseException.
 * The token is cached in one field shared by all calls and is fetched lazily. Each public call
 * releases its connection in a finally block.
 */
package com.sap.cds.services.utils.rest.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.mtx.impl.XsuaaParams;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cloud.security.client.HttpClientException;
import com.sap.cloud.security.config.ClientIdentity;
import com.sap.cloud.security.config.OAuth2ServiceConfiguration;
import com.sap.cloud.security.mtls.SSLContextFactory;
import com.sap.cloud.security.xsuaa.client.DefaultOAuth2TokenService;
import com.sap.cloud.security.xsuaa.client.OAuth2ServiceException;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;
import com.sap.cloud.security.xsuaa.client.XsuaaDefaultEndpoints;
import com.sap.cloud.security.xsuaa.tokenflows.XsuaaTokenFlows;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRestClient {

	private static final Logger logger = LoggerFactory.getLogger(JsonRestClient.class);

	private static final String UTF_8 = "UTF-8";

	private static final String AUTHORIZATION = "Authorization";
	private static final String BEARER = "Bearer";
	private static final String JSON_CONTENT = "application/json";

	private static final String CONTENT_TYPE = "content-type";
	/**
	 * Serializes request bodies and parses both response bodies and the JWT payload.
	 */
	protected final ObjectMapper mapper = new ObjectMapper();

	private JsonRestClientConfiguration restConfig;

	private XsuaaTokenFlows xsUaaTokenFlows;
	/**
	 * Null until the first request. It is then reused until it expires or the server answers 401.
	 */
	private OAuthToken oauthToken;

	private final CloseableHttpClient client;

	public JsonRestClient(JsonRestClientConfiguration cfg, Map<String, Object> cedentials) {
		// Defaults to 20 pooled connections in total and 2 per route.
		this(cfg, cedentials, 20, 2);
	}

	public JsonRestClient(JsonRestClientConfiguration cfg, Map<String, Object> cedentials, int maxConnections, int maxConnectionPerRoute) {
		this.restConfig = cfg;

		XsuaaParams xsuaaParams = new XsuaaParams(cedentials);
		OAuth2ServiceConfiguration oAuth2ServiceConfiguration = xsuaaParams.getOAuth2ServiceConfiguration();
		// The same client serves the API calls and the token endpoint, so a certificate identity
		// applies to both.
		client = createClient(oAuth2ServiceConfiguration.getClientIdentity(), maxConnections, maxConnectionPerRoute);
		this.xsUaaTokenFlows = new XsuaaTokenFlows(new DefaultOAuth2TokenService(client),
				new XsuaaDefaultEndpoints(oAuth2ServiceConfiguration), oAuth2ServiceConfiguration.getClientIdentity());
	}

	private CloseableHttpClient createClient(ClientIdentity clientIdentity, int maxConnections, int maxConnectionPerRoute) throws HttpClientException {
		if (clientIdentity != null && clientIdentity.isCertificateBased()) { // do mTLS handshake dependant on client identity parameters

			logger.debug(
					"Setting up HTTPS client with '{}' total pooled connections, '{}' connections per route and certificate: \n{}\n",
					maxConnections, maxConnectionPerRoute, clientIdentity.getCertificate());

			SSLContext sslContext;
			try {
				sslContext = SSLContextFactory.getInstance().create(clientIdentity);
			} catch (GeneralSecurityException | IOException e) {
				// The cause is not attached, only its message is copied into the new exception.
				throw new HttpClientException(
						String.format("Couldn't set up https client for service provider. %s.", e.getLocalizedMessage()));
			}

			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
			return HttpClients.custom().setSSLContext(sslContext).setSSLSocketFactory(socketFactory)
					.setMaxConnTotal(maxConnections).setMaxConnPerRoute(maxConnectionPerRoute).build();
		}

		// if e.g. no certificate is set, build default client
		logger.debug("Setting up default http client with total pooled connections '{}' and '{}' connections per route", maxConnections,
				maxConnectionPerRoute);

		// The plain branch sets its pool limits through a connection manager, while the mTLS
		// branch sets the same limits through the builder.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setMaxTotal(maxConnections);
		connectionManager.setDefaultMaxPerRoute(maxConnectionPerRoute);
		return HttpClients.custom().setConnectionManager(connectionManager).build();
	}

	public JsonNode getRequest(String path) throws IOException {
		HttpGet get = new HttpGet(getUrl(path));
		try {
			return handleJsonResponse(handleRequest(get));
		}
		finally {
			// Returns the connection to the pool even when parsing or status handling throws.
			get.releaseConnection();
		}
	}

	/**
	 * returns the response code e.g. 404 without converting the response body to json. Converting empty objects to json will result in
	 * "{}"
	 */
	public int getRequestWithOnlyResponseCode(final String path) throws IOException {
		HttpGet get = new HttpGet(getUrl(path));
		try {
			try (CloseableHttpResponse response = handleRequest(get)) {
				// Unlike getRequest, a non-2xx status is returned here rather than thrown, and the
				// response is closed without its body being read.
				return response.getStatusLine().getStatusCode();
			}
		}
		finally {
			get.releaseConnection();
		}
	}

	public JsonNode deleteRequest(String path) throws IOException {
		HttpDelete del = new HttpDelete(getUrl(path));
		try {
			return handleJsonResponse(handleRequest(del));
		}
		finally {
			del.releaseConnection();
		}
	}

	public JsonNode putRequest(String path, JsonNode data) throws IOException {
		HttpPut put = new HttpPut(getUrl(path));
		// A null body sends the PUT without an entity.
		if (data != null) {
			put.setEntity(new StringEntity(mapper.writer().writeValueAsString(data), UTF_8));
		}
		try {
			return handleJsonResponse(handleRequest(put));
		}
		finally {
			put.releaseConnection();
		}

	}

	public JsonNode postRequest(String path, JsonNode data) throws IOException {
		String strData = mapper.writer().writeValueAsString(data);
		return postRequest(path, strData, null);
	}

	public JsonNode postRequest(String path, String data, Map<String, String> headers) throws IOException {
		HttpPost post = new HttpPost(getUrl(path));
		// These headers are set before handleRequest runs, and setAuthHeader then replaces any
		// content-type or Authorization header supplied here.
		if (headers != null) {
			headers.forEach((header, value) -> post.setHeader(header, value));
		}
		if (data != null) {
			post.setEntity(new StringEntity(data, UTF_8));
		}
		try {
			return handleJsonResponse(handleRequest(post));
		}
		finally {
			post.releaseConnection();
		}

	}

	public JsonNode getJwtTokenInfo() throws IOException {
		// A JWT has three dot-separated parts. The middle one is the payload, which is decoded
		// with URL-safe Base64 and parsed as JSON. Any other part count, or a payload that does
		// not parse, gives IllegalStateException. A token is fetched first if none is valid.
		String[] jwtParts = getAccessToken().split("\\.");
		if (jwtParts.length == 3) {
			String base64EncodedBody = jwtParts[1];
			String jwtInfo = new String(Base64.getUrlDecoder().decode(base64EncodedBody));
			try {
				return mapper.readValue(jwtInfo, JsonNode.class);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to parse JWT token!");
			}
		}
		throw new IllegalStateException("Failed to parse JWT token!");
	}

	private CloseableHttpResponse handleRequest(HttpRequestBase request) throws IOException {
		setAuthHeader(request);
		CloseableHttpResponse response = client.execute(request);
		// A 401 can come while the cached token still looks valid, because isValid only checks the
		// expiry time.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			// retry once
			response.close();
			authenticate();
			setAuthHeader(request);
			// There is only one retry. A second 401 is returned and becomes a
			// JsonRestClientResponseException in handleJsonResponse.
			response = client.execute(request);
		}
		return response;
	}

	private void authenticate() throws IOException {
		String tenant = restConfig.getCurrentTenant();
		logger.debug("Authenticating client '{}' on '{}'{}", restConfig.getName(), restConfig.getApiUrl(),
				StringUtils.isEmpty(tenant) ? "" : " for tenant '" + tenant + "'");
		OAuth2TokenResponse response;
		// A non-null tenant is sent as the zone id. A null tenant requests a token without one.
		if (tenant != null) {
			response = xsUaaTokenFlows.clientCredentialsTokenFlow().zoneId(tenant).execute();
		} else {
			response = xsUaaTokenFlows.clientCredentialsTokenFlow().execute();
		}
		// Replaces the cached token. Its expiry instant drives isValid.
		oauthToken = new OAuthToken(response.getExpiredAt(), response.getAccessToken());
	}

	private void setAuthHeader(HttpRequest request) throws IOException {
		final String token = BEARER + " " + getAccessToken();
		logger.debug("Creating {} request to {} with oauth token", request.getRequestLine().getMethod(), request.getRequestLine().getUri());
		// Removing before adding keeps a retried request from carrying two content-type or
		// Authorization headers.
		request.removeHeaders(CONTENT_TYPE);
		request.addHeader(CONTENT_TYPE, JSON_CONTENT);
		request.removeHeaders(AUTHORIZATION);
		request.addHeader(AUTHORIZATION, token);
	}

	private String getAccessToken() throws IOException {
		if (oauthToken == null || !oauthToken.isValid()) {
			try {
				authenticate();
			} catch (IOException e) {
				// A token-service error is rethrown with that service's HTTP status, so callers
				// get the same exception type as for failed API calls. Other IO failures are
				// logged and rethrown unchanged.
				if (e.getCause() instanceof OAuth2ServiceException) {
					OAuth2ServiceException oauthExc = (OAuth2ServiceException) e.getCause();
					throw new JsonRestClientResponseException(oauthExc.getHttpStatusCode(),
							"Unexpected request HTTP response (" + oauthExc.getHttpStatusCode() + ") " + oauthExc.getMessage(), e);
				}
				logger.error("The rest client '{}' could not be authenticated!", restConfig.getName());
				throw e;
			}
		}
		return oauthToken.getAccessToken();
	}

	private JsonNode handleJsonResponse(CloseableHttpResponse response) throws IOException {
		try (CloseableHttpResponse resp = response) {
			final int code = resp.getStatusLine().getStatusCode();
			logger.debug("Responded with status code '{}'", code);
			// Accepts statuses 200 through 207, for example 204.
			if (code >= HttpStatus.SC_OK && code <= HttpStatus.SC_MULTI_STATUS) {
				// When the response states no content type, JSON is assumed.
				String contentType = JSON_CONTENT;
				if (resp.getEntity() != null) {
					if (resp.getEntity().getContentType() != null) {
						contentType = resp.getEntity().getContentType().getValue();
					}
					if (contentType.contains(JSON_CONTENT)) {
						String jsonData = EntityUtils.toString(resp.getEntity());
						return mapper.readValue(jsonData, JsonNode.class);
					} else {
						throw new IOException("Unexpected response format: Expected JSON but found '" + contentType + "'");
					}
				} else {
					// no content
					return mapper.readValue("{}", JsonNode.class);
				}
			} else {
				String reason = resp.getStatusLine().getReasonPhrase();
				throw new JsonRestClientResponseException(code, "Unexpected request HTTP response (" + code + ") " + reason);
			}
		}
	}

	private String getUrl(String path) {
		// Plain concatenation with no slash added or removed, so an apiUrl ending in "/api" and a
		// path "/jobs" give ".../api/jobs".
		return restConfig.getApiUrl() + path;
	}

	public static class OAuthToken {
		private final Instant expiredIn;
		private final String accessToken;

		public OAuthToken(final Instant expiredIn, final String accessToken) {
			this.expiredIn = expiredIn;
			this.accessToken = accessToken;
		}

		public boolean isValid() {
			// The check is strict and has no margin, so a token about to expire can still be sent.
			// The 401 retry covers that case.
			return Instant.now().isBefore(expiredIn);
		}

		public String getAccessToken() {
			return accessToken;
		}
	}

}
