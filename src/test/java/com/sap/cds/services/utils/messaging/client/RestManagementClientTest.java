/*
 * Tests RestManagementClient against a local HttpServer that logs each request. The client gets a
 * token with client credentials, and later PUT and DELETE calls send it as a bearer token. The
 * server and config helpers are public and static. The config values come from a dynamic proxy
 * answering getters by method name. Each test gets a fresh server, stopped after it.
 */
package com.sap.cds.services.utils.messaging.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

public class RestManagementClientTest {

	/**
	 * Expected requests: a form-encoded token POST with the secret s& encoded as s%26, then a JSON
	 * PUT and DELETE carrying Bearer tok.
	 */
	public static final List<String> CALLS = List.of(
			"POST /oauth/token null application/x-www-form-urlencoded grant_type=cc&client_id=id&client_secret=s%26",
			"PUT /api/q Bearer tok application/json {\"a\":1}", "DELETE /api/q Bearer tok application/json ");

	private final List<String> log = new ArrayList<>();
	/**
	 * Created per test instance, so each test starts with an empty log.
	 */
	private final HttpServer server = server(log);

	/** Paths ending in 401 or text, and the secret "bad", give such replies. */
	public static HttpServer server(List<String> log) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", x -> {
				String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
				String path = x.getRequestURI().getPath();
				log.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("Authorization") + " "
						+ x.getRequestHeaders().getFirst("Content-Type") + " " + body);
				// A path ending in 401 or a body ending in bad gets 401; otherwise DELETE gets 204
				// and everything else gets 200.
				int code = path.endsWith("401") || body.endsWith("bad") ? 401 : x.getRequestMethod().equals("DELETE") ? 204 : 200;
				// The token endpoint returns access token tok; other paths echo the body, or {}
				// when it is empty.
				byte[] reply = (path.endsWith("token") ? "{\"access_token\":\"tok\"}" : body.isEmpty() ? "{}" : body).getBytes(UTF_8);
				x.getResponseHeaders().add("Content-Type", path.endsWith("text") ? "text/plain" : "application/json");
				// A 204 is sent without a body, so the client must cope with an empty reply.
				x.sendResponseHeaders(code, code == 204 ? -1 : reply.length);
				x.getResponseBody().write(code == 204 ? new byte[0] : reply);
				x.close();
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T config(Class<T> type, HttpServer server, String secret) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		Map<String, String> values = Map.of("getName", "b", "getManagmentApiUrl", url + "/api", "getManagmentTokenEndpoint",
				url + "/oauth/token", "getManagmentGrantType", "cc", "getManagmentClientId", "id", "getManagmentClientSecret", secret);
		// Each interface method returns the map value for its name, and null for names not in the
		// map, such as the spellings used here.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> values.get(m.getName())));
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void authenticatesThenPutsAndDeletesJson() throws IOException {
		RestManagementClient client = new RestManagementClient(config(ManagementClientConfiguration.class, server, "s&")) {};
		// The PUT echoes the JSON sent; the DELETE gets 204 with no body and yields {}.
		assertEquals("{\"a\":1}", client.putRequest("/q", new ObjectMapper().readTree("{\"a\":1}")).toString());
		assertEquals("{}", client.deleteRequest("/q").toString());
		assertEquals(CALLS, log);
	}

	@Test
	void failsOnRejectedTokenOrUnexpectedReply() throws IOException {
		// With secret bad the token request gets 401 and construction itself fails.
		IOException e = assertThrows(IOException.class,
				() -> new RestManagementClient(config(ManagementClientConfiguration.class, server, "bad")) {});
		assertTrue(e.getCause().getMessage().contains("(401)"));
		RestManagementClient client = new RestManagementClient(config(ManagementClientConfiguration.class, server, "s")) {};
		assertTrue(assertThrows(IOException.class, () -> client.deleteRequest("/q/401")).getMessage().contains("(401)"));
		// A text/plain reply is rejected, and the message names the content type.
		assertTrue(assertThrows(IOException.class, () -> client.putRequest("/text", null)).getMessage().contains("'text/plain'"));
		// After those failures a DELETE must still succeed and return within 5 seconds.
		assertEquals("{}", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> client.deleteRequest("/q")).toString());
	}
}
