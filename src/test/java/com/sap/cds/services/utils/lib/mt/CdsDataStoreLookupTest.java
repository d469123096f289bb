/*
 * Tests CdsDataStoreLookup with a stub connector factory, a stub outdated check, and a
 * controllable Guava Ticker. Together they show that connectors are cached per tenant and dropped
 * when outdated, over the size limit or unused too long. A failed creation is also checked. The
 * created map counts factory calls per tenant, and that count is what each test asserts on.
 */
package com.sap.cds.services.utils.lib.mt;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.base.Ticker;
import com.sap.cds.CdsCommunicationException;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.lib.mtx.impl.CacheParams;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class CdsDataStoreLookupTest {

	/**
	 * Number of connectors built per tenant; a count above 1 means the cache entry was rebuilt.
	 */
	private final Map<String, Integer> created = new ConcurrentHashMap<>();
	/**
	 * Tenants the outdated check should report; tests add to it to trigger eviction.
	 */
	private final Set<String> outdated = ConcurrentHashMap.newKeySet();
	/**
	 * Fake clock value in nanoseconds, returned by the Ticker, so expiry is driven by the test
	 * instead of real time.
	 */
	private long nanos;

	private CdsDataStoreLookup lookup(long size, Duration expiration) {
		return new CdsDataStoreLookup(tenant -> {
			// Tenant "gone" fails with a 404 communication error, which is what isUnknownTenant
			// looks for.
			if (tenant.equals("gone")) {
				throw new CdsCommunicationException("no tenant", 404);
			}
			created.merge(tenant, 1, Integer::sum);
			CdsModel model = CdsModelReader.read(new ByteArrayInputStream(
					("{\"definitions\":{\"" + tenant + "\":{\"kind\":\"service\"}}}").getBytes()));
			return () -> model;
		}, (tenant, model) -> model.findService(tenant).isPresent() && outdated.contains(tenant),
				new CacheParams(size, expiration, null, false, false), new Ticker() {
					public long read() {
						return nanos;
					}
				});
	}

	@Test
	void createsConnectorOncePerTenantAndEvictsOutdatedModel() {
		CdsDataStoreLookup lookup = lookup(10, Duration.ofMinutes(1));
		CdsDataStoreConnector t1 = lookup.getCdsDataStoreConnector("t1");
		assertSame(t1, lookup.getCdsDataStoreConnector("t1"));
		lookup.getCdsDataStoreConnector("t2");
		// Not marked yet, so eviction is a no-op and the same connector comes back.
		lookup.evictIfOutDated("t1");
		assertSame(t1, lookup.getCdsDataStoreConnector("t1"));
		outdated.add("t1");
		lookup.evictIfOutDated("t1");
		assertNotSame(t1, lookup.getCdsDataStoreConnector("t1"));
		// t1 was built again once after the eviction, and t2 only once.
		assertEquals(Map.of("t1", 2, "t2", 1), created);
	}

	@Test
	void dropsConnectorsBeyondSizeOrUnusedForExpirationTime() {
		// Size 1 and 60 s. The first t1 access builds it (1). After 59 s it is still cached. A
		// further 61 s exceeds 60 s, so it is rebuilt (2). t2 then displaces t1 because of the
		// size limit, so t1 is built a third time.
		CdsDataStoreLookup lookup = lookup(1, Duration.ofSeconds(60));
		lookup.getCdsDataStoreConnector("t1");
		nanos += Duration.ofSeconds(59).toNanos();
		lookup.getCdsDataStoreConnector("t1");
		nanos += Duration.ofSeconds(61).toNanos();
		lookup.getCdsDataStoreConnector("t1");
		lookup.getCdsDataStoreConnector("t2");
		lookup.getCdsDataStoreConnector("t1");
		assertEquals(Map.of("t1", 3, "t2", 1), created);
	}

	@Test
	void failedCreationShowsUnknownTenant() {
		// The factory's 404 must still be recognisable in the exception the lookup throws.
		CdsException e = assertThrows(CdsException.class, () -> lookup(10, Duration.ofMinutes(1)).getCdsDataStoreConnector("gone"));
		assertTrue(TenantUtils.isUnknownTenant(e));
	}

}
