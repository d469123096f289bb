/*
 * Tests MetaDataAccessorSingleModelImpl, which serves one CSN model and EDMX read from resources
 * for every tenant. It checks lookup by service and language with caching and a default language,
 * and failures for missing resources or services.
 */
package com.sap.cds.services.utils.lib.mtx.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsException;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MetaDataAccessorSingleModelImplTest {

	@Test
	void servesModelAndEdmxByServiceAndLanguage() throws IOException {
		// Reads the model from mtx-single/csn.json and EDMX from the mtx-single folder. The
		// converter prefixes the service so the output shows which service was asked for.
		MetaDataAccessor<String> accessor = new MetaDataAccessorSingleModelImpl<>("mtx-single/csn.json", "mtx-single",
				(edmx, service) -> service + ":" + edmx.trim());
		assertTrue(accessor.getCdsModel("t1").findService("S").isPresent());
		ModelId de = ModelId.create("t1").service("S").language("DE").build();
		String edmx = accessor.getEdmx(de, 0);
		assertEquals("S:<de/>", edmx);
		// The second call returns the same instance, so the converted EDMX is cached.
		assertSame(edmx, accessor.getEdmx(de, 0));
		// Without a language the default EDMX is used, whatever the tenant.
		assertEquals("S:<default/>", accessor.getEdmx(ModelId.create(null).service("S").build(), 0));
	}

	@Test
	void rejectsMissingResourcesOrService() throws IOException {
		// A missing CSN resource fails at construction with IOException.
		assertThrows(IOException.class, () -> new MetaDataAccessorSingleModelImpl<>("mtx-single/x.json", null, null));
		MetaDataAccessor<String> accessor = new MetaDataAccessorSingleModelImpl<>(null, "mtx-single", (e, s) -> e);
		// An unknown service, or no service at all, raises CdsException.
		assertThrows(CdsException.class, () -> accessor.getEdmx(ModelId.create(null).service("X").build(), 0));
		assertThrows(CdsException.class, () -> accessor.getEdmx(ModelId.create(null).build(), 0));
	}

}
