/* Stand-in for the framework's CQN service: a service that CQN statements are run on. */
package com.sap.cds.services.cds;

import com.sap.cds.services.Service;

public interface CqnService extends Service {
}
