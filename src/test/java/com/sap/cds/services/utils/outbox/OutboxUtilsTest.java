/*
 * Checks which outbox OutboxUtils.chooseOutboxService picks; each call runs in a request context
 * with a chosen tenant and model. The persistent outbox is expected when it is registered, allowed
 * by the caller and the model defines the outbox messages entity, and either a tenant is present
 * or the provider-tenant setting is on. In each other asserted case the in-memory outbox is
 * chosen.
 */
package com.sap.cds.services.utils.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

class OutboxUtilsTest {

	/**
	 * Model defining only the outbox messages entity; it also serves as the runtime's default
	 * model.
	 */
	private final CdsModel outboxModel = model("{\"cds.outbox.Messages\":{\"kind\":\"entity\"}}");
	private final CdsProperties properties = new CdsProperties();
	private final ServiceCatalog catalog = new ServiceCatalog();
	private final CdsRuntime runtime = new CdsRuntime(new CdsEnvironment(properties, new ApplicationInfo("a", "i"), List.of()),
			catalog, outboxModel);

	private static CdsModel model(String definitions) {
		return CdsModelReader.read(new ByteArrayInputStream(("{\"definitions\":" + definitions + "}").getBytes()));
	}

	/**
	 * Outbox that discards enrolled messages, since only its name matters here.
	 */
	private static AbstractOutboxService outbox(String name) {
		return new AbstractOutboxService(name) {
			@Override
			protected void enroll(OutboxMessageEventContext context) {
			}
		};
	}

	/**
	 * Returns the name of the outbox chosen inside a request context for the given tenant and
	 * model.
	 */
	private String chosen(String tenant, CdsModel model, boolean allowPersistent) {
		return runtime.requestContext().user(new UserInfo().setTenant(tenant)).model(model)
				.run(c -> {
					return OutboxUtils.chooseOutboxService(runtime, allowPersistent).getName();
				});
	}

	@Test
	void persistentOutboxOnlyWithTenantOrProviderSettingAndOutboxModel() {
		catalog.register(outbox("OutboxService$InMemory"));
		// With only the in-memory outbox registered, it is chosen even when persistence is
		// allowed.
		assertEquals("OutboxService$InMemory", chosen("t1", outboxModel, true));

		catalog.register(outbox("OutboxService$Persistent"));
		assertEquals("OutboxService$Persistent", chosen("t1", outboxModel, true));
		assertEquals("OutboxService$InMemory", chosen("t1", outboxModel, false));
		// A model without the messages entity, or a request without a tenant, falls back to
		// in-memory.
		assertEquals("OutboxService$InMemory", chosen("t1", model("{}"), true));
		assertEquals("OutboxService$InMemory", chosen(null, outboxModel, true));

		// Enabling the provider tenant allows the persistent outbox without a tenant.
		properties.getOutbox().getPersistent().getProviderTenant().setEnabled(true);
		assertEquals("OutboxService$Persistent", chosen(null, outboxModel, true));
	}

}
