/* Stand-in for the framework's data store connector of a tenant: only the model it was created with. */
package com.sap.cds;

import com.sap.cds.reflect.CdsModel;

public interface CdsDataStoreConnector {

	CdsModel reflect();

}
