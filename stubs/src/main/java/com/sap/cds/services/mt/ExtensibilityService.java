/* Stand-in for the framework's extensibility service: emits MODEL_CHANGED when a tenant's model changes. */
package com.sap.cds.services.mt;

import com.sap.cds.services.Service;

public interface ExtensibilityService extends Service {
}
