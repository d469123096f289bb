/*
 * Tests building and running a ServiceEndpoint call against a local HttpServer registered as
 * destination "se". The server replies with statuses queued in codes, then 200, and echoes the
 * request URI and the X-A header. calls counts requests, so retry behaviour can be asserted. The
 * builder tests check the error messages for incomplete endpoints.
 */
package com.sap.cds.services.utils.lib.tools.api;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.services.utils.lib.tools.exception.InternalException;
import com.sap.cds.services.utils.lib.tools.exception.ServiceException;
import com.sap.cloud.sdk.cloudplatform.connectivity.DefaultHttpDestination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceEndpointTest {

	/**
	 * Status codes to return in order; once empty, every reply is 200.
	 */
	private static final Queue<Integer> codes = new ConcurrentLinkedQueue<>();
	private static final AtomicInteger calls = new AtomicInteger();
	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			calls.incrementAndGet();
			// The body echoes the URI and the X-A header so the test can check path encoding,
			// query and headers.
			byte[] body = (ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-A")).getBytes();
			ex.sendResponseHeaders(codes.isEmpty() ? 200 : codes.poll(), body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		DestinationAccessor.register(DefaultHttpDestination
				.builder("http://127.0.0.1:" + server.getAddress().getPort()).name("se").build());
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * The queue and counter are static, so they are reset before every test.
	 */
	@BeforeEach
	void reset() {
		codes.clear();
		calls.set(0);
	}

	/**
	 * Retries only 503, twice, with a 1 ms base wait. Any status of 400 or above becomes an
	 * IllegalStateException naming the code. The call is a GET on /base with path parameter "a b",
	 * query q=1 and header X-A.
	 */
	private static ServiceCall call(String destinationName) throws InternalException {
		return ServiceEndpoint.create().destinationName(destinationName).path("/base")
				.returnCodeChecker(c -> c >= 400 ? new IllegalStateException("code " + c) : null).retry()
				.forReturnCodes(503)
				.config(ResilienceConfig.builder().numOfRetries(2).baseWaitTime(Duration.ofMillis(1)).build()).end()
				.createServiceCall().http().get().withoutPayload().pathParameter("a b")
				.query(List.of(new QueryParameter("q", "1"))).insertHeaderFields(Map.of("X-A", "h")).end();
	}

	@Test
	void callRetriesListedCodeUntilSuccess() throws Exception {
		// 503, 503 and then 200 take three requests. The space in the path parameter is encoded as
		// %20.
		codes.addAll(List.of(503, 503));
		ServiceResponse<String> response = call("se").execute(String.class);
		assertEquals(200, response.getHttpStatusCode());
		assertEquals("/base/a%20b?q=1 h", response.getPayload().get());
		assertEquals(3, calls.get());
	}

	@Test
	void callGivesUpAfterConfiguredRetries() {
		// Four 503s are queued but only three requests are made: the first plus two retries. The
		// checker's exception becomes the cause.
		codes.addAll(List.of(503, 503, 503, 503));
		ServiceException e = assertThrows(ServiceException.class, () -> call("se").execute());
		assertEquals("code 503", e.getCause().getMessage());
		assertEquals(3, calls.get());
	}

	@Test
	void callFailsAtOnceOnUnlistedError() {
		// 500 is not listed for retry, so the call fails after one request.
		codes.add(500);
		ServiceException e = assertThrows(ServiceException.class, () -> call("se").execute());
		assertEquals("code 500", e.getCause().getMessage());
		assertEquals(1, calls.get());
	}

	@Test
	void builderRejectsIncompleteEndpoints() {
		HttpDestination d = DefaultHttpDestination.builder("http://x").build();
		// Conflicting or missing destination settings each fail at end() with their own message; a
		// blank name counts as missing.
		Map.of("Both destination name and destination set",
				((ServiceEndpoint.ServiceEndpointBuilder) ServiceEndpoint.create().destination(d)).destinationName("n"),
				"No destination or destination name set", ServiceEndpoint.create().destinationName(null),
				"No destination name set", ServiceEndpoint.create().destinationName(" "))
				.forEach((message, builder) -> assertEquals(message, assertThrows(InternalException.class,
						() -> builder.path("/p").throwNoExceptionForReturnCode().doNotRetry().end()).getMessage()));
		assertEquals("No service path set", assertThrows(InternalException.class, () -> ServiceEndpoint.create()
				.destination(d).path(null).throwNoExceptionForReturnCode().doNotRetry().end()).getMessage());
		// An unregistered destination name already fails while the call is built, before execute.
		assertThrows(InternalException.class, () -> call("unknown"));
	}

}
