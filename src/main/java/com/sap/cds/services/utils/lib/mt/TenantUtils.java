/*
 * Decides whether a failure stems from an unknown tenant by walking the cause chain from the given
 * throwable. A link matches on a tenant-not-exists error status or an HTTP 404 communication
 * error. A null input returns false.
 */
package com.sap.cds.services.utils.lib.mt;

import com.sap.cds.CdsCommunicationException;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.utils.CdsErrorStatuses;

import org.apache.http.HttpStatus;

public class TenantUtils {

	public static boolean isUnknownTenant(Throwable th) {
		// an unknown tenant may be rejected (404) or lead to tenant not found
		Throwable cause = th;
		while (cause != null) {
			if (cause instanceof ServiceException se) {
				if (se.getErrorStatus() == CdsErrorStatuses.TENANT_NOT_EXISTS) {
					return true;
				}
			}
			if (cause instanceof CdsCommunicationException cce) {
				if (cce.getHttpStatusCode() == HttpStatus.SC_NOT_FOUND) {
					return true;
				}
			}
			cause = cause.getCause();
		}
		return false;
	}

}
