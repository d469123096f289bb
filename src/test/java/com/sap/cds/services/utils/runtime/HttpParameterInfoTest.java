/*
 * Starts an embedded Jetty server whose only servlet captures HttpParameterInfo.fromRequest for
 * the incoming request. One request is sent with repeated headers, repeated query parameters, a
 * language and a validity date, and the captured ParameterInfo is then checked.
 */
package com.sap.cds.services.utils.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.*;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;

import jakarta.servlet.http.*;

class HttpParameterInfoTest {

	@Test
	void readsServletRequest() throws Exception {
		CdsRuntime runtime = new CdsRuntime(new CdsEnvironment(new CdsProperties(), new ApplicationInfo("a", "1"), List.of()),
				new ServiceCatalog(), null);
		AtomicReference<ParameterInfo> info = new AtomicReference<>();
		// Clears MDC so no earlier logging context is present when the request is read.
		MDC.clear();
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				// The AtomicReference carries the result from the server thread to the test
				// thread.
				info.set(HttpParameterInfo.fromRequest(req, runtime));
			}
		}), "/*");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Bound to loopback; the connector picks a free port, which getURI reports.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		try {
			URI uri = server.getURI().resolve("/x?sap-valid-at=2020-01-01&sap-language=1Q&a=1&a=2");
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("X-Multi", "m1").header("X-Multi", "m2")
					.header("accept-language", "fr-CA, de").header("x-correlation-id", "c1").build(), BodyHandlers.discarding());
		} finally {
			// Stopping in finally shuts the server down even if sending fails. The servlet has
			// already run by then, because send waits for the response.
			server.stop();
		}
		ParameterInfo p = info.get();
		// Repeated headers are joined with commas, and the lookup ignores case.
		assertEquals("m1,m2", p.getHeader("x-multi"));
		// Single-value lookup gives the first value, while the map holds the joined values.
		assertEquals("1", p.getQueryParameter("a"));
		assertEquals("1,2", p.getQueryParams().get("a"));
		assertEquals("c1", p.getCorrelationId());
		// The first accept-language entry, fr-CA, becomes the locale.
		assertEquals(Locale.forLanguageTag("fr-CA"), p.getLocale());
		// A date-only validity becomes midnight UTC for valid-from, with valid-to one millisecond
		// later.
		assertEquals(Instant.parse("2020-01-01T00:00:00Z"), p.getValidFrom());
		assertEquals(Instant.parse("2020-01-01T00:00:00.001Z"), p.getValidTo());
	}
}
