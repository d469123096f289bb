/*
 * Tests TenantUtils.isUnknownTenant. A 404 communication error or a TENANT_NOT_EXISTS status
 * anywhere in the cause chain counts. Other statuses, including a generic NOT_FOUND, do not.
 */
package com.sap.cds.services.utils.lib.mt;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.CdsCommunicationException;
import com.sap.cds.CdsException;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.utils.CdsErrorStatuses;

import org.junit.jupiter.api.Test;

class TenantUtilsTest {

	@Test
	void recognisesUnknownTenantInCauses() {
		// The 404 sits two causes deep, so the whole chain is searched.
		assertTrue(TenantUtils.isUnknownTenant(new CdsException(new RuntimeException(new CdsCommunicationException("x", 404)))));
		assertTrue(TenantUtils.isUnknownTenant(new RuntimeException(new ServiceException(CdsErrorStatuses.TENANT_NOT_EXISTS, "t"))));
		// A 503 and a plain NOT_FOUND are not treated as an unknown tenant.
		assertFalse(TenantUtils.isUnknownTenant(new CdsException(new CdsCommunicationException("x", 503))));
		assertFalse(TenantUtils.isUnknownTenant(new ServiceException(ErrorStatuses.NOT_FOUND, "x")));
	}

}
