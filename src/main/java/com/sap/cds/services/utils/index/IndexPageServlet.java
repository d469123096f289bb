/*
 * Renders an HTML index page: each request gets a fixed header, the classpath stylesheet inlined
 * into a style element, a welcome block, then a heading and content for each provider in list
 * order, and a closing tail. The pieces must be written in this order, because HEADER ends inside
 * an open style element and BODY closes it. Providers get the application's context path so their
 * links can be built under it.
 */
package com.sap.cds.services.utils.index;

import com.sap.cds.adapter.IndexContentProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class IndexPageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String HEADER = "<!DOCTYPE html>\n"
	// @formatter:off 
			+ "    <html>\n"
			+ "        <head>\n"
			+ "            <meta name=\"color-scheme\" content=\"dark light\">\n"
			+ "            <style>\n"
			// @formatter:on 
			+ "";

	private static final String BODY = "" + "            </style>\n" + "        </head>\n"
			+ "        <body>\n" + "          <div id=\"welcome\">\n"
			+ "            <h1> Welcome to <i>CAP Java</i> </h1>\n"
			+ "            <p> These are the paths currently served &hellip;\n"
			+ "            <p></p>\n" + "";

	private static final String SECTION_TITLE = "            <br>\n"
			+ "            <h2>%s</h2>\n" + "";

	private static final String END = "" + "           </div><br><br><br>\n"
			+ "        </body>\n" + "    </html>\n"
			+ "";

	private List<IndexContentProvider> contentProviders;

	public IndexPageServlet(List<IndexContentProvider> contentProviders) {
		// Wraps the caller's list in a read-only view; changes the caller makes to the original
		// list later still show through it.
		this.contentProviders = Collections.unmodifiableList(contentProviders);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		out.write(HEADER);
		// The CSS must land between HEADER and BODY, the only place where a style element is open.
		out.write(loadCss());
		out.write(BODY);
		// Uses the servlet context's path once the container has initialised the servlet; a
		// servlet called without a config falls back to the path of the current request.
		String contextPath = getServletConfig() == null ? req.getContextPath()
				: getServletConfig().getServletContext().getContextPath();
		for (IndexContentProvider provider : contentProviders) {
			// The provider's title fills the single %s in SECTION_TITLE, and its markup then
			// follows that heading.
			out.format(SECTION_TITLE, provider.getSectionTitle());
			provider.writeContent(out, contextPath);
		}
		out.write(END);
	}

	private String loadCss() throws IOException {
		InputStream in = this.getClass().getClassLoader()
				.getResourceAsStream("com.sap.cds/index-page/styles.css");
		int bufferSize = 1024;
		char buffer[] = new char[bufferSize];
		StringBuilder css = new StringBuilder();
		// Try-with-resources closes the reader, and with it the underlying resource stream, even
		// when reading fails.
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			int numRead = 0;
			// read returns -1 at end of stream, which ends the loop; only numRead chars are
			// appended, so a 2500-char file is copied as 1024, 1024 and 452.
			while ((numRead = reader.read(buffer, 0, buffer.length)) > 0) {
				css.append(buffer, 0, numRead);
			}
		}
		return css.toString();
	}

}
