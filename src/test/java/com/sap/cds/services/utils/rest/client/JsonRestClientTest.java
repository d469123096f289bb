/*
 * Tests JsonRestClient against one local HTTP server shared by all tests. The token endpoint
 * records the zone_id of each token request and issues a token only for secret s. The api endpoint
 * accepts a call only if its bearer token was issued for the tenant in the second path segment.
 * This makes tenant-specific tokens and the client's retry after a 401 visible through the
 * recorded zones.
 */
package com.sap.cds.services.utils.rest.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JsonRestClientTest {

	/**
	 * Zone of each token request, or - when none was sent; cleared before every test.
	 */
	private static final List<String> zones = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static String url;
	/**
	 * Tenant that the client configuration reports; each test sets it before a request.
	 */
	private String tenant;

	@BeforeAll
	static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/token", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes());
			Matcher zone = Pattern.compile("zone_id=(\\w+)").matcher(form);
			zones.add(zone.find() ? zone.group(1) : "-");
			// The token holds the zone and the count of token requests so far, so a token for one
			// tenant fails on another tenant's path.
			send(ex, form.contains("client_secret=s") ? 200 : 401, "application/json",
					"{\"access_token\":\"tok-" + zones.get(zones.size() - 1) + "-" + zones.size() + "\",\"expires_in\":60}");
		});
		server.createContext("/api/", ex -> {
			// For /api/a/fail the segments are empty, api, a and fail: index 2 is the tenant,
			// index 3 the kind.
			String[] path = ex.getRequestURI().getPath().split("/");
			String kind = path.length > 3 ? path[3] : "";
			if (!ex.getRequestHeaders().getFirst("Authorization").startsWith("Bearer tok-" + path[2] + "-")) {
				send(ex, 401, "text/plain", "no");
			} else {
				send(ex, kind.equals("fail") ? 500 : 200, kind.equals("text") ? "text/plain" : "application/json",
						"{\"tenant\":\"" + path[2] + "\"}");
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// An empty body is announced with length -1, meaning no response body.
		ex.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
		ex.getResponseBody().write(body.getBytes());
		ex.close();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@BeforeEach
	void reset() {
		zones.clear();
	}

	private JsonRestClient client(String secret) {
		return new JsonRestClient(new JsonRestClientConfiguration() {
			public String getName() {
				return "test";
			}

			public String getApiUrl() {
				return url + "/api";
			}

			public String getCurrentTenant() {
				return tenant;
			}
		}, Map.of("url", url, "clientid", "c", "clientsecret", secret));
	}

	@Test
	void requestsWithTenantTokenAndRetriesOnceAfter401() throws IOException {
		JsonRestClient client = client("s");
		tenant = "a";
		assertEquals("a", client.getRequest("/a").get("tenant").asText());
		tenant = "b";
		assertEquals("b", client.getRequest("/b").get("tenant").asText());
		// Each tenant triggers its own token request carrying its zone.
		assertEquals(List.of("a", "b"), zones);
	}

	@Test
	void failsAfterSecond401() {
		assertEquals(401, assertThrows(JsonRestClientResponseException.class,
				() -> client("s").getRequest("/b")).getResponseCode());
		// Without a tenant the token has no zone and is rejected. The client fetches a token once
		// more, then gives up with the 401.
		assertEquals(List.of("-", "-"), zones);
	}

	@Test
	void retriesAfter401ReleaseConnections() {
		JsonRestClient client = client("s");
		// Alternating tenants forces a 401 and a retry on each call; the timeout fails the test if
		// the client hangs.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			for (String t : List.of("a", "b", "a", "b")) {
				tenant = t;
				assertEquals(t, client.getRequest("/" + t).get("tenant").asText());
			}
		});
	}

	@Test
	void rejectsFailedTokenErrorStatusAndNonJson() {
		tenant = "a";
		assertEquals(401, assertThrows(JsonRestClientResponseException.class,
				() -> client("wrong").getRequest("/a")).getResponseCode());
		assertEquals(500, assertThrows(JsonRestClientResponseException.class,
				() -> client("s").getRequest("/a/fail")).getResponseCode());
		// A text/plain answer is rejected with an IOException.
		assertThrows(IOException.class, () -> client("s").getRequest("/a/text"));
	}

}
