/*
 * Factory callback that builds a data store connector for a tenant id.
 */
package com.sap.cds.services.utils.lib.mtx;

import com.sap.cds.CdsDataStoreConnector;

@FunctionalInterface
public interface CdsDataStoreConnectorCreator {
	CdsDataStoreConnector create(String tenant);
}
