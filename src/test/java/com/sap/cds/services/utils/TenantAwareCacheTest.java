/*
 * Checks that TenantAwareCache keeps one value per tenant and creates a new one when the validator
 * value changes. The runtime-based variant takes its tenant from the request and its validator
 * from the model, and the configured expiration time decides reuse.
 */
package com.sap.cds.services.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.*;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

class TenantAwareCacheTest {

	/**
	 * Each factory call returns the next integer, so a returned number shows which creation
	 * produced the value.
	 */
	private final AtomicInteger created = new AtomicInteger();

	@Test
	void cachesPerTenantUntilValidatorChanges() {
		AtomicReference<String> tenant = new AtomicReference<>("t1");
		AtomicReference<Object> validator = new AtomicReference<>("v1");
		TenantAwareCache<Integer, Object> cache = TenantAwareCache.create(tenant::get, created::incrementAndGet, validator::get);
		assertEquals(1, cache.findOrCreate());
		tenant.set(" t1 ");
		// " t1 " reuses value 1, so the tenant is trimmed before lookup.
		assertEquals(1, cache.findOrCreate());
		tenant.set(null);
		// A null tenant gets its own entry.
		assertEquals(2, cache.findOrCreate());
		tenant.set("t2");
		assertEquals(3, cache.findOrCreate());
		tenant.set("t1");
		// Value 1 is still there after t2 was added, so each tenant keeps its own entry.
		assertEquals(1, cache.findOrCreate());
		validator.set("v2");
		// A new validator value creates 4, which is then reused.
		assertEquals(4, cache.findOrCreate());
		assertEquals(4, cache.findOrCreate());
	}

	@Test
	void runtimeCacheUsesRequestTenantModelAndConfig() {
		CdsModel model = CdsModelReader.read(InputStream.nullInputStream());
		CdsModel changed = CdsModelReader.read(InputStream.nullInputStream());
		CdsProperties properties = new CdsProperties();
		CdsRuntime runtime = new CdsRuntime(new CdsEnvironment(properties, new ApplicationInfo("a", "1"), List.of()),
				new ServiceCatalog(), model);
		runtime.setProvidedUserInfo(new UserInfo().setTenant("t1"));
		TenantAwareCache<Integer, CdsModel> cache = TenantAwareCache.create(created::incrementAndGet, runtime);
		Function<RequestContext, Integer> find = c -> cache.findOrCreate();
		assertEquals(1, cache.findOrCreate());
		assertEquals(1, runtime.requestContext().user(new UserInfo().setTenant("t1")).run(find));
		assertEquals(2, runtime.requestContext().user(new UserInfo().setTenant("t2")).run(find));
		// The tenant is unchanged but the model object differs, so a new value is created.
		assertEquals(3, runtime.requestContext().model(changed).run(find));
		// With an expiration time of 0, a cache created after this setting makes a new value on
		// every call: 4, then 5.
		properties.getModel().getProvider().getCache().setExpirationTime(0);
		TenantAwareCache<Integer, CdsModel> expiring = TenantAwareCache.create(created::incrementAndGet, runtime);
		assertEquals(4, expiring.findOrCreate());
		assertEquals(5, expiring.findOrCreate());
	}
}
