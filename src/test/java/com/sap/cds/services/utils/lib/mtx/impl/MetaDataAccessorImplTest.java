/*
 * Tests MetaDataAccessorImpl against a local HttpServer that serves csn, edmx and i18n. The server
 * is reached through a destination registered under ModelProviderAccess.DESTINATION_NAME. The
 * server logs each request with its If-None-Match value and answers with a per-tenant version as
 * the ETag. The tests check query building, caching and ETag revalidation, and per-tenant refresh
 * and evict. They also check the retry on an unknown tenant. The static maps are shared by all
 * tests, so each test uses its own tenant IDs.
 */
package com.sap.cds.services.utils.lib.mtx.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.lib.mt.TenantUtils;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.tools.api.ResilienceConfig;
import com.sap.cloud.sdk.cloudplatform.connectivity.DefaultHttpDestination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetaDataAccessorImplTest {

	/**
	 * Log entries have the form "path?query eTag", with eTag the request's If-None-Match header or
	 * null.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Version served per tenant; tenants without an entry get v1.
	 */
	private static final Map<String, String> versions = new ConcurrentHashMap<>();
	private static HttpServer server;

	/**
	 * One retry with a 1 ms base wait and a cache of 10 entries. The converters produce values
	 * that show their inputs, such as service:edmx.
	 */
	private final MetaDataAccessor<String> accessor = new MetaDataAccessorImpl<>(
			new MetaDataAccessorImpl.MetaDataAccessorConfig.Builder()
					.sidecarAccess(new ModelProviderAccess(
							ResilienceConfig.builder().numOfRetries(1).baseWaitTime(Duration.ofMillis(1)).build()))
					.cacheParams(new CacheParams(10, null, null, false, false))
					.strToEdmx((edmx, service) -> service + ":" + edmx)
					.strToModel(csn -> CdsModelReader.read(new ByteArrayInputStream(csn.getBytes())))
					.strToI18n((json, language) -> new MetaDataAccessor.I18n(language, Map.of("t", json))).build(),
			null);

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/model/", ex -> {
			String query = ex.getRequestURI().getQuery();
			String eTag = ex.getRequestHeaders().getFirst("If-None-Match");
			requests.add(ex.getRequestURI().getPath() + "?" + query + " " + eTag);
			// The regex keeps only the tenant value from a query that starts with tenant=, for
			// example t1 from tenant=t1&toggles=f,g.
			String version = versions.getOrDefault(query.replaceAll("tenant=(\\w+).*", "$1"), "v1");
			// The csn endpoint returns a model with one service named after the version; the
			// others return the version text itself.
			byte[] body = (ex.getRequestURI().getPath().endsWith("csn")
					? "{\"definitions\":{\"" + version + "\":{\"kind\":\"service\"}}}" : version).getBytes();
			ex.getResponseHeaders().add("ETag", version);
			// A tenant containing "gone" gets 404. An If-None-Match equal to the current version
			// gets 304 with no body. Everything else gets 200.
			int code = query.contains("gone") ? 404 : version.equals(eTag) ? 304 : 200;
			// A length of -1 tells HttpServer that no body follows.
			ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
			ex.getResponseBody().write(code == 200 ? body : new byte[0]);
			ex.close();
		});
		server.start();
		// Registered under the name ModelProviderAccess uses, so the accessor's calls reach this
		// server.
		DestinationAccessor.register(DefaultHttpDestination.builder("http://127.0.0.1:" + server.getAddress().getPort())
				.name(ModelProviderAccess.DESTINATION_NAME).build());
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void fetchesModelEdmxAndI18nForTenantTogglesServiceLanguage() {
		requests.clear();
		// Features given as g and f appear in the query as toggles=f,g.
		ModelId id = ModelId.create("t1").features(Set.of("g", "f")).service("S").language("de").build();
		assertTrue(accessor.getCdsModel(id, 60).findService("v1").isPresent());
		assertEquals("S:v1", accessor.getEdmx(id, 60));
		assertEquals(new MetaDataAccessor.I18n("de", Map.of("t", "v1")), accessor.getI18n(id, 60));
		// Only the edmx request carries the service; edmx and i18n carry the language. No ETag is
		// sent on a first fetch.
		assertEquals(List.of("/model/csn?tenant=t1&toggles=f,g null",
				"/model/edmx?tenant=t1&toggles=f,g&service=S&language=de null",
				"/model/i18n?tenant=t1&toggles=f,g&language=de null"), requests);
	}

	@Test
	void servesCachedModelAndRevalidatesWithETag() {
		ModelId id = ModelId.create("e1").build();
		requests.clear();
		// The first fetch sends no ETag. A max age of 60 serves the cache without a request. A max
		// age of 0 revalidates with v1, and the 304 keeps the same instance.
		CdsModel first = accessor.getCdsModel(id, 60);
		assertSame(first, accessor.getCdsModel(id, 60));
		assertSame(first, accessor.getCdsModel(id, 0));
		versions.put("e1", "v2");
		// After the server moves to v2, revalidation still sends v1 and gets 200, so a new model
		// is built.
		CdsModel second = accessor.getCdsModel(id, 0);
		assertTrue(second.findService("v2").isPresent());
		// The tenant-only lookup returns the cached model without another request, which is why
		// only three requests are logged.
		assertSame(second, accessor.getCdsModel("e1"));
		assertEquals(List.of("/model/csn?tenant=e1 null", "/model/csn?tenant=e1 v1", "/model/csn?tenant=e1 v1"),
				requests);
	}

	@Test
	void evictsAndRefreshesPerTenant() {
		ModelId r1 = ModelId.create("r1").build();
		ModelId r2 = ModelId.create("r2").build();
		accessor.getCdsModel(r1, 60);
		CdsModel m2 = accessor.getCdsModel(r2, 60);
		versions.put("r1", "v2");
		versions.put("r2", "v2");
		// refresh reloads r1 from the server, while r2 keeps its cached model even though the
		// server has moved on.
		accessor.refresh("r1");
		assertTrue(accessor.getCdsModel(r1, 60).findService("v2").isPresent());
		assertSame(m2, accessor.getCdsModel(r2, 60));
		accessor.evict("r2");
		// evict drops r2, so the next call fetches a fresh model.
		assertNotSame(m2, accessor.getCdsModel(r2, 60));
	}

	@Test
	void unknownTenantFailsAfterRetry() {
		requests.clear();
		CdsException e = assertThrows(CdsException.class, () -> accessor.getCdsModel(ModelId.create("gone").build(), 60));
		assertTrue(TenantUtils.isUnknownTenant(e));
		// One attempt plus the single configured retry makes two requests before the failure
		// surfaces.
		assertEquals(2, requests.size());
	}

}
