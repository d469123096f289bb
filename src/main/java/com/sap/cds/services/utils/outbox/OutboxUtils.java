/*
 * Picks the outbox service for the current request from the service catalog.
 */
package com.sap.cds.services.utils.outbox;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

public class OutboxUtils {
  public static final String OUTBOX_MODEL = "cds.outbox.Messages";

  public static boolean hasOutboxModel(CdsModel model) {
    return model.findEntity(OUTBOX_MODEL).isPresent();
  }

  public static OutboxService chooseOutboxService(
      CdsRuntime runtime, boolean allowPersistentOutbox) {
    RequestContext context = RequestContext.getCurrent(runtime);

    OutboxService inMemoryOutbox =
        context
            .getServiceCatalog()
            .getService(
                OutboxService.class,
                "OutboxService$InMemory");
    OutboxService persistentOutbox =
        context
            .getServiceCatalog()
            .getService(
                OutboxService.class, "OutboxService$Persistent");

    boolean providerTenantPersistence =
        runtime
            .getEnvironment()
            .getCdsProperties()
            .getOutbox()
            .getPersistent()
            .getProviderTenant()
            .isEnabled();
    // The persistent outbox is chosen only if it is allowed and registered, the model contains
    // cds.outbox.Messages, and either a tenant is set or provider-tenant persistence is enabled;
    // every other case falls back to in-memory. For example, a tenant-less request with
    // provider-tenant persistence disabled always gets the in-memory outbox.
    OutboxService result = allowPersistentOutbox ? persistentOutbox : null;
    if (result == null
        || (!providerTenantPersistence && context.getUserInfo().getTenant() == null)
        || !hasOutboxModel(context.getModel())) {
      result = inMemoryOutbox;
    }
    return result;
  }
}
