/*
 * Checks that "-" and "" do not replace a tenant already in the MDC, and that clearMDC removes it.
 */
package com.sap.cds.services.utils;

import static com.sap.cds.services.utils.TenantIdUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class TenantIdUtilsTest {

	@Test
	void keepsKnownTenantInMdc() {
		putInMDC("t1");
		putInMDC("-");
		putInMDC("");
		assertTrue(mdcHasEntry());
		assertEquals("t1", MDC.get(TENANT_ID_FIELD));
		clearMDC();
		assertFalse(mdcHasEntry());
		assertNull(getFromMDC());
	}
}
