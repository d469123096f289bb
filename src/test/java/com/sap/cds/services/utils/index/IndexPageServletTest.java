/*
 * Runs IndexPageServlet inside an embedded Jetty server under the context path /ctx and fetches
 * the page over HTTP. It checks that the page is HTML, that the stylesheet is inlined, and that
 * each IndexContentProvider section appears in list order with the context path passed in.
 */
package com.sap.cds.services.utils.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.net.http.*;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import com.sap.cds.adapter.IndexContentProvider;

class IndexPageServletTest {

	/**
	 * Section stub whose content is a link built from the context path and its title, so the
	 * output shows which path the servlet passed.
	 */
	private static IndexContentProvider provider(String title) {
		return new IndexContentProvider() {
			public String getSectionTitle() {
				return title;
			}

			public void writeContent(PrintWriter writer, String contextPath) {
				writer.print("<a href=\"" + contextPath + "/" + title + "\">");
			}
		};
	}

	@Test
	void servesSectionsAndStylesheet() throws Exception {
		ServletContextHandler context = new ServletContextHandler("/ctx");
		context.addServlet(new ServletHolder(new IndexPageServlet(List.of(provider("One"), provider("Two")))), "/*");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Bound to loopback only; the request URI is taken from server.getURI() instead of a fixed
		// port.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		HttpResponse<String> response;
		try {
			response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve("/ctx/")).build(),
					BodyHandlers.ofString());
		} finally {
			// Stopped in finally so the server is shut down even when the request throws.
			server.stop();
		}
		String css = new String(getClass().getResourceAsStream("/com.sap.cds/index-page/styles.css").readAllBytes(),
				StandardCharsets.UTF_8);
		String body = response.body();
		assertTrue(response.headers().firstValue("content-type").get().startsWith("text/html"));
		// The stylesheet resource must appear verbatim inside the style element, followed by the
		// template's fixed indentation before the closing tag.
		assertTrue(body.contains("<style>\n" + css + "            </style>"));
		// Requiring a positive index for One that is smaller than Two's checks both the presence
		// and the order of the sections.
		int one = body.indexOf("<h2>One</h2>\n<a href=\"/ctx/One\">");
		assertTrue(one > 0 && one < body.indexOf("<h2>Two</h2>\n<a href=\"/ctx/Two\">"));
		assertTrue(body.endsWith("</html>\n"));
	}
}
