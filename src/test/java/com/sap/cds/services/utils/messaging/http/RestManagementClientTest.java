/*
 * Tests RestManagementClient against the HttpServer that the statically imported server helper
 * builds for each test instance, with a client configured by the imported config helper and a
 * secret-like string argument. The first test expects a put to return the JSON body it sent and a
 * delete to return an empty object, and expects the requests recorded in log to equal CALLS. The
 * second test expects construction to fail for "bad", errors whose messages carry the HTTP status
 * or the unexpected content type, and a later delete that still completes.
 */
package com.sap.cds.services.utils.messaging.http;

import static com.sap.cds.services.utils.messaging.client.RestManagementClientTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

class RestManagementClientTest {

	private final List<String> log = new ArrayList<>();
	/**
	 * JUnit's default lifecycle makes a new test instance per method, so each test gets its own
	 * server and log.
	 */
	private final HttpServer server = server(log);

	@AfterEach
	void stop() {
		// A delay of zero stops the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	@Test
	void authenticatesThenPutsAndDeletesJson() throws IOException {
		RestManagementClient client = new RestManagementClient(config(ManagementClientConfiguration.class, server, "s&")) {};
		assertEquals("{\"a\":1}", client.putRequest("/q", new ObjectMapper().readTree("{\"a\":1}")).toString());
		assertEquals("{}", client.deleteRequest("/q").toString());
		assertEquals(CALLS, log);
	}

	@Test
	void failsOnRejectedTokenOrUnexpectedReply() throws IOException {
		// Construction itself throws, so the token exchange happens in the constructor.
		assertThrows(IOException.class, () -> new RestManagementClient(config(ManagementClientConfiguration.class, server, "bad")) {});
		RestManagementClient client = new RestManagementClient(config(ManagementClientConfiguration.class, server, "s")) {};
		assertTrue(assertThrows(IOException.class, () -> client.putRequest("/401", null)).getMessage().contains("(401)"));
		assertTrue(assertThrows(IOException.class, () -> client.putRequest("/text", null)).getMessage().contains("'text/plain'"));
		// Runs in a separate thread and fails after five seconds, so a client left hanging by the
		// two failed puts cannot block the build.
		assertEquals("{}", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> client.deleteRequest("/q")).toString());
	}
}
