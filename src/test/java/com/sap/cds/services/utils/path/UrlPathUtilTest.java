/*
 * Checks UrlPathUtil's mapping of CRUD event names to HTTP methods and its base path
 * normalization.
 */
package com.sap.cds.services.utils.path;

import static com.sap.cds.services.utils.path.UrlPathUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class UrlPathUtilTest {

	@Test
	void mapsCrudEventsToHttpMethods() {
		assertEquals(List.of("GET", "POST", "PATCH", "PUT", "DELETE"),
				Stream.of("READ", "CREATE", "UPDATE", "UPSERT", "DELETE").map(UrlPathUtil::cdsEvent2HttpMethod).toList());
		// An event with no CRUD meaning maps to null.
		assertNull(cdsEvent2HttpMethod("submit"));
	}

	@Test
	void normalizesBasePath() {
		// A leading slash is added and a trailing one dropped, but the root stays /.
		assertEquals("/odata/v4", normalizeBasePath("odata/v4/"));
		assertEquals("/", normalizeBasePath("/"));
	}
}
