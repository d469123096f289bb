/* Stand-in for the framework's application service: a CQN service with the CDS service definition it serves. */
package com.sap.cds.services.cds;

import com.sap.cds.reflect.CdsService;

public interface ApplicationService extends CqnService {

	CdsService getDefinition();

}
