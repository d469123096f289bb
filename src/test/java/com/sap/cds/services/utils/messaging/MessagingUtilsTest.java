/*
 * Checks MessagingUtils.getQueueName against fixed expected names built from the application name,
 * a short hash, the service's last name segment and a second hash.
 */
package com.sap.cds.services.utils.messaging;

import static com.sap.cds.services.utils.messaging.MessagingUtils.getQueueName;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.environment.ApplicationInfo;

class MessagingUtilsTest {

	@Test
	void queueNameFromAppNameIdHashAndServiceName() {
		// my-app.v1 becomes myapp/v1, and my.namespace.My-Service contributes MyService; the
		// four-character parts are taken as expected.
		assertEquals("myapp/v1/fafe/MyService/bf77", getQueueName("my.namespace.My-Service", new ApplicationInfo("my-app.v1", "id1")));
		// The trailing space in the application name is dropped while the * is kept; a service
		// name without dots is used as is.
		assertEquals("app*/e964/messaging/d41d", getQueueName("messaging", new ApplicationInfo("app* ", "app-id")));
	}
}
